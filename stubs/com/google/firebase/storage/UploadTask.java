// Stand-in for Firebase Storage's UploadTask: the task of StorageReference.putFile.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    // The app reads nothing from an upload's snapshot.
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
