/*
 * Holds two values of independent types, fixed at construction and returned as stored.
 */
package oracle.ord.dicom.util;

/**
 * A pair of values.
 */
public class Tuple2<T1, T2>
{
	private final T1 m_elem1;
	private final T2 m_elem2;

	/** Creates the pair. */
	public Tuple2(T1 elem1, T2 elem2)
	{
		m_elem1 = elem1;
		m_elem2 = elem2;
	}

	/** Returns the first value. */
	public T1 getElem1()
	{
		return m_elem1;
	}

	/** Returns the second value. */
	public T2 getElem2()
	{
		return m_elem2;
	}
}
