package tallatro.coloring.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import tallatro.coloring.partner.edition.R;

/**
 * Plays the short interface sounds.
 */
public class AudioPlayer {
	private Context mContext;

	public AudioPlayer(Context context) {
		mContext = context;
	}

	/**
	 * Plays the selection sound once. Each call has its own player, released when it finishes.
	 */
	public void playSelectionSound() {
		MediaPlayer player = MediaPlayer.create(mContext, R.raw.select);
		// create returns null when the sound cannot be prepared.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
