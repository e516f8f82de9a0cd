/*
 * Opens channels through java.nio.NioUtils.newFileChannel, looked up by reflection once in the
 * constructor, so a missing class or method fails construction rather than each openChannel call.
 */
package com.dalmeria.cattorrent.channel;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public class NioChannelFactory extends ChannelFactory {

    private final Method newFileChannelMethod;

    public NioChannelFactory() throws ClassNotFoundException, NoSuchMethodException {
        Class nioUtilsClass = Class.forName("java.nio.NioUtils");
        newFileChannelMethod = nioUtilsClass.getMethod("newFileChannel", Closeable.class, FileDescriptor.class, int.class);
    }

    @Override
    public FileChannel openChannel(ParcelFileDescriptor fileDescriptor) throws IllegalAccessException, InvocationTargetException {
        FileDescriptor descriptor = toFileDescriptor(fileDescriptor);
        int accessMode = 2;
        // The method is static, so the receiver is null; the ParcelFileDescriptor goes in as the
        // Closeable argument, next to the converted descriptor and mode 2.
        return (FileChannel) newFileChannelMethod.invoke(null, fileDescriptor, descriptor, accessMode);
    }
}
