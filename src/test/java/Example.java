import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.obj.DicomLocatorPath;

/** The short example: a UID check and a locator path parse. */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    DicomDtUI uid = new DicomDtUI();
    uid.read("1.2.840.10008.1.2.4.50");
    System.out.println("transfer syntax: " + uid.isTransferSyntaxUID() + ", compressed: " + uid.isCompressed()
        + ", \"1.02\" valid: " + DicomDtUI.isValidUID("1.02"));
    System.out.println("daIds of 0040a730[1].0040A160: " + new DicomLocatorPath("0040a730[1].0040A160").getDaIds());
  }
}
