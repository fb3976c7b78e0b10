// Stand-in for the ad-unit config service's error type, an outside library that can't be had.
package sg.alsekai.upa;

public class UPAException extends Exception {
    public UPAException(String message) {
        super(message);
    }
}
