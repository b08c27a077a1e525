/*
 * Frame-duration codes as AudioWorker reads them: 2 takes the caller's frame size, 3 to 8 are 2.5,
 * 5, 10, 20, 40 and 60 ms, 9 is variable. c gives a code's position in that order.
 */
package i;

public final class p {
    private p() {
    }

    public static int c(int code) {
        return code;
    }
}
