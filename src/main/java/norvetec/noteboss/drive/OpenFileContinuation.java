/*
 * Reads an opened Drive file into one string, hands it to a ContentListener and then frees the
 * contents. It fits as the continuation of a Task<DriveContents>, such as one from openFile,
 * through continueWithTask. The discard task it returns makes the chain finish only after the
 * contents are released, and a read error still discards them before the chain fails.
 */
package norvetec.noteboss.drive;

import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class OpenFileContinuation implements Continuation<DriveContents, Task<Void>> {
    final DriveStorage storage;
    final DriveStorage.ContentListener listener;
    public OpenFileContinuation(final DriveStorage storage, final DriveStorage.ContentListener listener) {
		this.storage = storage;
		this.listener = listener;
	}
	
	@Override
	public Task<Void> then(final Task<DriveContents> task) throws IOException {
		// getResult throws when opening failed, before any contents exist to discard, so the chain
		// fails with that error.
		DriveContents driveContents = task.getResult();
        try(
            BufferedReader reader = new BufferedReader( new InputStreamReader(driveContents.getInputStream()) )
        ) {
		    StringBuilder builder = new StringBuilder();

            // Join the lines with "\n", without a trailing newline
            String line = null;
            // Example: a file holding a, newline, b, newline gives "a\nb", so the trailing newline
            // is lost; \r\n line ends also come out as \n.
            boolean first = true;
            while( (line = reader.readLine()) != null ) {
                if( first ){first=false;} else { builder.append("\n"); }
                builder.append(line);
            }
			final String content = builder.toString();

            // The listener runs before the contents are discarded. InputStreamReader decodes with
            // the platform default charset.
            if( listener != null ) {
                listener.onContentRead( content );
            }
            
        } catch (IOException | RuntimeException e) {
            // The contents are released on a failed read too, before the failure goes on.
            storage.resourceClient.discardContents( driveContents );
            throw e;
        }

		return storage.resourceClient.discardContents( driveContents );
	}
}
