// Stand-in for Firebase Storage's StorageReference: a path in the FirebaseStorage stand-in's folder.
// Uploads and downloads copy the file at once and hand back a completed task, whose listeners run on
// the main looper; a missing object or a failed copy reaches the failure listeners.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies run on the calling thread before the task is returned, so a large file blocks the caller,
 * whereas Firebase uploads and downloads in the background.
 */
public class StorageReference {

    // Path below the bucket, without leading or trailing slashes; "" for the root.
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (childPath.length() > 0) {
                    childPath.append('/');
                }
                childPath.append(segment);
            }
        }
        return new StorageReference(childPath.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putFile(Uri uri) {
        File object = new File(FirebaseStorage.folder(), path);
        object.getParentFile().mkdirs();
        try (InputStream in = applicationContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(object)) {
            copy(in, out);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    public FileDownloadTask getFile(File destinationFile) {
        try (InputStream in = openObject();
             OutputStream out = new FileOutputStream(destinationFile)) {
            copy(in, out);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }

    public StreamDownloadTask getStream() {
        try {
            return new StreamDownloadTask(Tasks.forResult(new StreamDownloadTask.TaskSnapshot(openObject())));
        } catch (IOException e) {
            return new StreamDownloadTask(Tasks.<StreamDownloadTask.TaskSnapshot>forException(e));
        }
    }

    private InputStream openObject() throws IOException {
        File object = new File(FirebaseStorage.folder(), path);
        if (!object.isFile()) {
            // Firebase reports a missing object as a StorageException. Here the failure listeners
            // get this plain FileNotFoundException instead.
            throw new FileNotFoundException("No object exists at " + getPath());
        }
        return new FileInputStream(object);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // The running application, whose ContentResolver reads the uploaded content.
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
