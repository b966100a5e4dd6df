package tallatro.coloring;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.util.Locale;

import tallatro.coloring.partner.edition.R;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

	/**
	 * A dialog with the message and an OK button. The context must be an activity.
	 */
	public static void showSimpleDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.positive_button, null);
		builder.create().show();
	}

	/**
	 * Applies the span to the text between the first two occurrences of the token and removes both
	 * tokens: "@@ON@@ / OFF" with "@@" gives "ON / OFF" with "ON" spanned. Text without two tokens
	 * is returned as it is.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle span) {
		int tokenLength = token.length();
		int start = text.toString().indexOf(token);
		if (start < 0) {
			return text;
		}
		int end = text.toString().indexOf(token, start + tokenLength);
		if (end < 0) {
			return text;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		builder.setSpan(span, start + tokenLength, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The closing token goes first so the opening one's index is still valid.
		builder.delete(end, end + tokenLength);
		builder.delete(start, start + tokenLength);
		return builder;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The next quarter turn clockwise, in degrees: 0, 90, 180, 270 and back to 0.
	 */
	public static float rotate(float rotation) {
		return (rotation + 90) % 360;
	}

	/**
	 * Whether the device language is Spanish.
	 */
	public static boolean inSpanish() {
		return "es".equals(Locale.getDefault().getLanguage());
	}
}
