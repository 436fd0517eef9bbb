/*
 * Subclasses implement only validate; beforeTextChanged and onTextChanged are final and empty, so
 * afterTextChanged is the single hook, and it reads the text back from the held view rather than
 * from the Editable it is given.
 */
package helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Calls validate(textView, text) with the new text after every change of the TextView.
 */
public abstract class TextValidator implements TextWatcher {
	private final TextView textView;

	public TextValidator(TextView textView) {
		this.textView = textView;
	}

	public abstract void validate(TextView textView, String text);

	@Override
	public final void afterTextChanged(Editable s) {
		validate(textView, textView.getText().toString());
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
