/*
 * Connects the app to Google Drive. It signs in with the file and app-folder scopes, keeps the
 * Drive clients built from the signed-in account, and reads, writes and deletes plain-text files
 * found by title. Each Drive call is asynchronous. The title-based methods run
 * queryTextFileByTitle first and act on its result buffer inside a continuation, while
 * createFileInAppFolder waits for the app folder and new contents together. resourceClient stays
 * null until trySilentSignIn succeeds or initDriveClients is called, so one of them must run
 * before any file operation. A private preference flag records whether sync is on, and three
 * confirmation dialogs report the user's answer to the host activity.
 */
package norvetec.noteboss.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import norvetec.noteboss.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The activity is the Context for sign-in and the Drive clients, and it is also the scope for the
 * success and failure listeners added below, so those callbacks are tied to the activity's
 * lifecycle.
 */
public class DriveStorage {
    static final String TAG = DriveStorage.class.getSimpleName();
    public Activity activity;
    private int defaultMode = 2;
    private GoogleSignInClient signInClient;
    private DriveClient driveClient;
    /**
     * This field is public so that OpenFileContinuation can discard contents through it.
     */
    public DriveResourceClient resourceClient;
    private static Query[] QUERIES = new Query[]{
    	new Query.Builder().addFilter(Filters.not(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))).build(),
        new Query.Builder().addFilter(Filters.sharedWithMe()).build(),
        new Query.Builder().addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain")).build(),
        new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, "a")).build(),
        new Query.Builder().addFilter(Filters.and(
                Filters.eq(SearchableField.MIME_TYPE, "text/plain"),
                Filters.eq(SearchableField.STARRED, true)
        )).build(),
        new Query.Builder().addFilter(Filters.or(
                Filters.eq(SearchableField.MIME_TYPE, "text/html"),
                Filters.eq(SearchableField.MIME_TYPE, "text/plain")
        )).build()
    };
    public DriveStorage(Activity activity) {
		this.activity = activity;
    }

	/**
	 * Finds plain-text files whose title equals title exactly and passes the result buffer to
	 * then. The failure listener is attached after continueWith, so it fires when the query fails,
	 * because getResult inside then rethrows, and also when then itself throws. A null failure is
	 * replaced by a listener that does nothing.
	 */
	private void queryTextFileByTitle(final String title, final Continuation<MetadataBuffer, Void> then, OnFailureListener failure) {
        if( failure == null ) {
            failure = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            };
        }
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.MIME_TYPE, "text/plain"),
                        Filters.eq(SearchableField.TITLE, title)
                ))
                .build()
        ;
        resourceClient.query(query)
                .continueWith(then)
                .addOnFailureListener(failure)
        ;

	}

    /**
     * The preferences file is private. apply writes to disk in the background, but isSyncEnabled
     * sees the new value at once.
     */
    public static void setSyncEnabled(final Context context, final boolean value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences( "name_google_drive", Context.MODE_PRIVATE ).edit();
        editor.putBoolean("key_sync", value);
        editor.apply();
    }
    /**
     * Reads the same file and key that setSyncEnabled writes, and returns false until the flag has
     * been set once.
     */
    public static boolean isSyncEnabled(final Context context) {
        return context.getSharedPreferences( "name_google_drive", Context.MODE_PRIVATE ).getBoolean("key_sync", false);
    }

    /**
     * Uses the cached account when it already grants both Drive scopes. Otherwise it launches the
     * interactive sign-in with request code 0, and the result arrives in the activity's
     * onActivityResult. That account must still be passed to initDriveClients before any Drive
     * call works.
     */
    public final void startSignIn() {
        if( ! trySilentSignIn() ) {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();

            signInClient = GoogleSignIn.getClient(activity, signInOptions);

			activity.startActivityForResult(signInClient.getSignInIntent(), 0);
        }
    }

    /**
     * Builds both clients for the given account; every file method below depends on resourceClient
     * being set here.
     */
    public final void initDriveClients( final GoogleSignInAccount account ) {
        driveClient = Drive.getDriveClient(activity, account);
        resourceClient = Drive.getDriveResourceClient(activity, account);
    }

    /**
     * Runs any query and hands the raw buffer to listener, or null when the query fails, so null
     * means failure rather than an empty result. This method does not release the buffer.
     */
    public final void queryMetadata(Query query, MetadataListener listener) {
        resourceClient.query(query)
                .continueWith(new Continuation<MetadataBuffer, Void>() {
                    @Override
                    public Void then(Task<MetadataBuffer> task) {
                        MetadataBuffer metadatas = task.getResult();
                        if( listener != null ) {
                            listener.onMetadataLoaded( metadatas );
                        }
                        return null;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if( listener != null ) {
                            listener.onMetadataLoaded( null );
                        }
                    }
                })
        ;

    }

    /**
     * Deletes every plain-text file that the title query returns. Each delete runs on its own with
     * empty listeners, so a failed delete is not reported; failure covers only the query step.
     */
    public final void deleteTextInAppFolder(final String title, OnFailureListener failure) {
        queryTextFileByTitle(
                title,
                new Continuation<MetadataBuffer, Void>() {
                    @Override
                    public Void then(Task<MetadataBuffer> task) {
                        MetadataBuffer metadatas = task.getResult();
                        for( int i = 0; i < metadatas.getCount(); i++ ) {
                            Metadata metadata = metadatas.get(i);
                            resourceClient.delete(metadata.getDriveId().asDriveFile())
                                    .addOnSuccessListener(activity,
                                        new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                            }
                                        })
                                    .addOnFailureListener(activity,
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                            }
                                        })
                            ;
                        }
                        // A MetadataBuffer has to be released by whoever receives it. That happens
                        // here once the loop has read every entry.
                        metadatas.release();
                        return null;
                    }
                },
                failure
        );
    }

    /**
     * Overwrites every plain-text file with this title, or creates one in the app folder when none
     * exists. success and failure are attached once per matching file, so with two matches each
     * can fire twice, and failure also receives query errors. On the create path success receives
     * the new DriveFile; on the overwrite path it receives the Void result of the commit.
     */
    public final void updateTextInAppFolder( final String content, final String title, final Date lastViewedByMeDate, OnSuccessListener success, OnFailureListener failure ) {
        queryTextFileByTitle(
                title,
                new Continuation<MetadataBuffer, Void>() {
                    @Override
                    public Void then(Task<MetadataBuffer> task) {
                        MetadataBuffer metadatas = task.getResult();
                        if( metadatas.getCount() > 0 ) {
                            for( int i = 0; i < metadatas.getCount(); i++ ) {
                                Metadata metadata = metadatas.get(i);

                                // Write-only contents are opened for writing without the old data,
                                // so the bytes written become the file's new content.
                                // content.getBytes uses the platform default charset.
                                Task<Void> contentsTask = resourceClient.openFile(metadata.getDriveId().asDriveFile(), DriveFile.MODE_WRITE_ONLY )
                                        .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                                            @Override
                                            public Task<Void> then(Task<DriveContents> task) throws IOException {
                                                DriveContents contents = task.getResult();
                                                try (OutputStream outputStream = contents.getOutputStream()){
                                                    outputStream.write(content.getBytes());
                                                }

                                                // Only the last-viewed date changes; the title and
                                                // MIME type keep their current values.
                                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                        .setLastViewedByMeDate(lastViewedByMeDate)
                                                        .build();
                                                // Returning the commit task makes contentsTask
                                                // finish only when the commit does, so the listeners
                                                // below see the commit's outcome.
                                                return resourceClient.commitContents(contents, changeSet);
                                            }
                                        })
                                ;
                                OnSuccessListener contentsSuccess = success != null ? success : new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                    }
                                };
                                OnFailureListener contentsFailure = failure != null ? failure : new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                    }
                                };

                                contentsTask.addOnSuccessListener(activity, contentsSuccess )
                                        .addOnFailureListener(activity, contentsFailure )
                                ;

                            }
                        } else {
                            // No file with this title yet: create it
                            createFileInAppFolder( content, title, lastViewedByMeDate, success, failure );
                        }
                        // The buffer is released on both branches, after all entries have been
                        // read.
                        metadatas.release();
                        return null;
                    }
                },
                failure
        );

    }

    /**
     * Waits for the app folder and fresh contents in parallel, writes content into them, then
     * creates a plain-text file with this title and date in the app folder. If either first task
     * fails, getResult inside the continuation throws, the chain fails and fileFailure runs. No
     * existing file with the same title is looked for here, so a direct call can add a second one.
     */
    public final void createFileInAppFolder(final String content, final String title, final Date lastViewedByMeDate, OnSuccessListener success, OnFailureListener failure ) {
        OnSuccessListener fileSuccess = success != null ? success : new OnSuccessListener<DriveFile>() {
            @Override
            public void onSuccess(DriveFile driveFile) {
            }
        };
        OnFailureListener fileFailure = failure != null ? failure : new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        };

        final Task<DriveFolder> appFolderTask = resourceClient.getAppFolder();

        final Task<DriveContents> contentsTask = resourceClient.createContents();

        // whenAll carries no value of its own, so the continuation reads each result from its own
        // task. A failure of either task surfaces when getResult is called on it.
        Tasks.whenAll(appFolderTask, contentsTask)
            .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                @Override
                public Task<DriveFile> then(Task<Void> task) throws IOException {
                    final DriveFolder parent = appFolderTask.getResult();

                    DriveContents contents = contentsTask.getResult();
                    OutputStream outputStream = contents.getOutputStream();
                    // Closing the writer flushes it and closes the stream before createFile takes
                    // the contents. OutputStreamWriter uses the platform default charset.
                    try (Writer writer = new OutputStreamWriter(outputStream)) {
                        writer.write(content);
                    }

                    final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(title)
                            .setMimeType("text/plain")
                            .setLastViewedByMeDate(lastViewedByMeDate)
                            .build();

                    return resourceClient.createFile(parent, changeSet, contents );
                }
            })
                .addOnSuccessListener(activity, fileSuccess)
                .addOnFailureListener(activity, fileFailure)
        ;
    }

	/**
	 * Succeeds with no UI only when the cached account already grants both Drive scopes, and in
	 * that case builds the clients as a side effect. A false result means startSignIn has to ask
	 * the user.
	 */
	public final boolean trySilentSignIn() {

        Set<Scope> requiredScopes = new HashSet<>(2);

        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
		if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
			initDriveClients( signInAccount );
			return true;
		}
		return false;
	}

	/**
	 * The preference is checked first, so the sign-in check and its client setup run only when
	 * sync is on. A true result leaves resourceClient ready.
	 */
	public final boolean isSyncReady() {
		return DriveStorage.isSyncEnabled(activity) && trySilentSignIn();
	}

	public static interface SyncListener {
		void onSyncDismissed(final boolean value);
	}
	/**
	 * Asks the user to confirm sync. confirmed becomes true only through the positive button; the
	 * negative button, back, or a tap outside all dismiss with false.
	 */
	public static class SyncDialogFragment extends DialogFragment {
		public static final String TAG = SyncDialogFragment.class.getSimpleName() ;
		private boolean confirmed = false;
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.drive_dialog_sync_title);
			builder.setMessage(R.string.drive_dialog_sync_message);

			builder.setPositiveButton(R.string.drive_dialog_button_yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					SyncDialogFragment.this.confirmed = true;
				}
			});
			builder.setNegativeButton(R.string.drive_dialog_button_no, null);

			return builder.create();
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			final Activity activity = getActivity();
			// onDismiss runs however the dialog closes. The answer reaches the host only if it
			// implements SyncListener.
			if( activity instanceof SyncListener ) {
				((SyncListener) activity).onSyncDismissed(confirmed);
			}
			super.onDismiss(dialog);
		}
	}

	public static interface BackupListener {
		void onBackupDismissed(final boolean value);
	}
	/**
	 * Same flow as SyncDialogFragment, with the backup strings and BackupListener as the receiver.
	 */
	public static class BackupDialogFragment extends DialogFragment {
		public static final String TAG = BackupDialogFragment.class.getSimpleName() ;
		private boolean confirmed = false;
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.drive_dialog_backup_title);
			builder.setMessage(R.string.drive_dialog_backup_message);

			builder.setPositiveButton(R.string.drive_dialog_button_yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					BackupDialogFragment.this.confirmed = true;
				}
			});
			builder.setNegativeButton(R.string.drive_dialog_button_no, null);

			return builder.create();
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			final Activity activity = getActivity();
			if( activity instanceof BackupListener) {
				((BackupListener) activity).onBackupDismissed(confirmed);
			}
			super.onDismiss(dialog);
		}
	}

	public static interface RestoreListener {
		void onRestoreDismissed(final boolean value);
	}
	/**
	 * Same flow as SyncDialogFragment, with the restore strings and RestoreListener as the
	 * receiver.
	 */
	public static class RestoreDialogFragment extends DialogFragment {
		public static final String TAG = RestoreDialogFragment.class.getSimpleName() ;
		private boolean confirmed = false;
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.drive_dialog_restore_title);
			builder.setMessage(R.string.drive_dialog_restore_message);

			builder.setPositiveButton(R.string.drive_dialog_button_yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					RestoreDialogFragment.this.confirmed = true;
				}
			});
			builder.setNegativeButton(R.string.drive_dialog_button_no, null);

			return builder.create();
		}

		@Override
		public void onDismiss(final DialogInterface dialog) {
			final Activity activity = getActivity();
			if( activity instanceof RestoreListener) {
				((RestoreListener) activity).onRestoreDismissed(confirmed);
			}
			super.onDismiss(dialog);
		}
	}

    /**
     * Receives the joined text of a file, or null from OpenFileFailureListener when the file could
     * not be opened.
     */
    public interface ContentListener {
        void onContentRead(String content);
    }

    /**
     * Receives the buffer from queryMetadata, or null when the query failed.
     */
    public interface MetadataListener {
        void onMetadataLoaded(MetadataBuffer metadatas);
    }
}
