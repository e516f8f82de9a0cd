/*
 * Base for building a FileChannel from a ParcelFileDescriptor: the constructor finds
 * FileDescriptor's setInt$ method by reflection, and subclasses call toFileDescriptor to copy the
 * numeric fd into a fresh java.io.FileDescriptor before opening their channel.
 */
package com.dalmeria.cattorrent.channel;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public abstract class ChannelFactory {

    private final Method setFdMethod;

    ChannelFactory() throws NoSuchMethodException {
        // Construction fails with NoSuchMethodException when the method is absent, so no factory
        // exists without it.
        setFdMethod = FileDescriptor.class.getMethod("setInt$", int.class);
    }

    public abstract FileChannel openChannel(ParcelFileDescriptor fileDescriptor) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    FileDescriptor toFileDescriptor(ParcelFileDescriptor parcelFileDescriptor) throws IllegalAccessException, InvocationTargetException {
        int fd = parcelFileDescriptor.getFd();
        FileDescriptor descriptor = new FileDescriptor();
        setFdMethod.invoke(descriptor, fd);
        return descriptor;
    }
}
