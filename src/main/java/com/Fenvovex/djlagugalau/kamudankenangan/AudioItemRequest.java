package com.Fenvovex.djlagugalau.kamudankenangan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Readies one item for playing through AudioCacheService: binds the service, asks it for the
 * item's URI and waits for its answer, which goes to the callback once the service is unbound.
 */
final class AudioItemRequest implements ServiceConnection {

	/**
	 * onError codes: -3 when the service cannot download (offline), -1 when the download failed.
	 */
	interface Callback {
		void onResult(AudioItemResponse result);
		void onError(String message, int code);
	}

	private final Context context;
	private final AudioItem item;
	private final Callback callback;

	/**
	 * The service's answers: the item downloaded, already in the cache, or an error.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioCacheService.BROADCAST_ERROR.equals(action)) {
				// A failed download's ERROR may name no URI (FILE is empty when the downloader sent
				// no message), so an error while waiting ends this request.
				String message = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.ERROR_MESSAGE");
				if (message == null) {
					message = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FILE");
				}
				if (message == null || message.length() == 0) {
					message = AudioItemRequest.this.context.getString(R.string.unable_to_download_track);
				}
				finish();
				callback.onError(message, -1);
			} else if (item.path.equals(intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.FROM_URI"))) {
				String path = intent.getStringExtra("com.Fenvovex.djlagugalau.kamudankenangan.extra.TO_PATH");
				finish();
				callback.onResult(new AudioItemResponse(path));
			}
		}
	};

	AudioItemRequest(Context context, AudioItem item, Callback callback) {
		this.context = context;
		this.item = item;
		this.callback = callback;
	}

	/**
	 * Binds the cache service; the request goes on in onServiceConnected.
	 */
	void start() {
		context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		@SuppressWarnings("unchecked")
		AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).getService();
		// Registered before asking, so that no answer is missed.
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// false: offline, and the item is not in the cache
		if (!service.startDownload(item.path)) {
			finish();
			callback.onError(context.getString(R.string.unable_to_download_offline), -3);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// nothing to do: the request ends with the service's answer
	}

	/**
	 * Stops listening and unbinds the service.
	 */
	private void finish() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		context.unbindService(this);
	}
}
