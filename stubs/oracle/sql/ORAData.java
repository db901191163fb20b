// Stand-in for the driver's interface of Java classes that map a database type: a small
// working replacement for this project's tests and example.
package oracle.sql;

/** A Java object made from a database value by an ORADataFactory. */
public interface ORAData
{
}
