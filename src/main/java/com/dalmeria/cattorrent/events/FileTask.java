package com.dalmeria.cattorrent.events;

import com.dalmeria.cattorrent.model.StorageError;
import com.dalmeria.cattorrent.storage.HierarchicalUri;

public class FileTask {
    private final StorageError reason;
    private final String path;
    private final HierarchicalUri file;
    private final int start;
    private final int end;

    public FileTask(StorageError reason, String path, HierarchicalUri file, int start, int end) {
        this.reason = reason;
        this.path = path;
        this.file = file;
        this.start = start;
        this.end = end;
    }

    public StorageError getReason() {
        return reason;
    }
}
