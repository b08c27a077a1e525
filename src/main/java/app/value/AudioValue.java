package app.value;

/** Common base of the app's immutable value classes, which compare and print by their fields. */
public abstract class AudioValue {
}
