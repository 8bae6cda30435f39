package unnamed;

/** Stand-in for the outside analytics recorder: it only logs what it is told. */
public final class Tracker {

    static void record(String codeB, String codeA, String itemCode, String codeD, int mode) {
        System.out.println("Tracker.record " + codeB + " " + codeA + " " + itemCode + " " + codeD + " " + mode);
    }

    void setStep(int step) {
        System.out.println("Tracker.setStep " + step);
    }
}
