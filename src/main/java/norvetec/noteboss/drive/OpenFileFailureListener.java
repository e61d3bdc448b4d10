/*
 * Reports a failed file open to the ContentListener as null content and drops the exception, so
 * the listener must treat null as failure; with a null listener it does nothing.
 */
package norvetec.noteboss.drive;

import com.google.android.gms.tasks.OnFailureListener;

public final class OpenFileFailureListener implements OnFailureListener {
    final DriveStorage storage;
    final DriveStorage.ContentListener listener;
    public OpenFileFailureListener(final DriveStorage storage, final DriveStorage.ContentListener listener) {
		this.storage = storage;
		this.listener = listener;
	}

	@Override
	public final void onFailure(final Exception e) {
		if( listener != null ) {
			listener.onContentRead( null );
		}		
	}
}
