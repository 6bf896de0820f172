// Stand-in for the QR generator library's contents types, which no registry serves.
package androidmads.library.qrgenearator;

public class QRGContents {
    public static class Type {
        public static final String TEXT = "TEXT_TYPE";
    }
}
