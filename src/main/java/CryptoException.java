/**
 * Unchecked error whose message is "Crypto Error " followed by the given code.
 */
final public class CryptoException extends RuntimeException {
    private CryptoException() {
    }

    public CryptoException(int value) {
        super("Crypto Error " + value);
    }
}
