// Stand-in for Firebase Storage's FileDownloadTask: the task of StorageReference.getFile.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    // The app reads nothing from a download's snapshot.
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
