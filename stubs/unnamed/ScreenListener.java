package unnamed;

/** Stand-in for the outside SMS billing screen's result callback. */
public interface ScreenListener {

    void onResult(boolean paid);
}
