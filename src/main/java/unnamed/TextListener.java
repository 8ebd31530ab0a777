package unnamed;

/**
         * This interface defines text listener.
         */
public interface TextListener {
  /**
   * Invoked when the textListener is notified of text.
   *
   * @param text the text that was passed by the textListener
   */
  void onTextReceived(String text);
}
