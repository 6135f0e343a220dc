package Interface;

/**
 * The loading progress bar interface provides a mechanism for displaying a
 * single loading progress bar.
 * 
 */
public interface ILoadingProgressBar {

	/**
	 * Sets whether the progress bar is displayed.
	 * 
	 * @param active
	 * {@code true} if the progress bar is to be displayed, otherwise
	 * {@code false}.
	 */
	void showProgressBar(boolean active);
}
