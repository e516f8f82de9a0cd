/*
 * Opens channels through sun.nio.ch.FileChannelImpl.open, resolved by reflection in the
 * constructor, so a missing class or method fails construction.
 */
package com.dalmeria.cattorrent.channel;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

public class SunChannelFactory extends ChannelFactory {

    private volatile Method openMethod;

    public SunChannelFactory() throws NoSuchMethodException, ClassNotFoundException {
        Class fileChannelImplClass = Class.forName("sun.nio.ch.FileChannelImpl");
        openMethod = fileChannelImplClass.getMethod("open", FileDescriptor.class, String.class, boolean.class, boolean.class, boolean.class, Object.class);
    }

    @Override
    public FileChannel openChannel(ParcelFileDescriptor fileDescriptor) throws InvocationTargetException, IllegalAccessException {
        FileDescriptor descriptor = toFileDescriptor(fileDescriptor);
        // The static open gets a null path string, the flags true, true and false, and the
        // ParcelFileDescriptor as its final Object argument; failures inside it arrive wrapped in
        // InvocationTargetException.
        return (FileChannel) openMethod.invoke(null, descriptor, null, true, true, false, fileDescriptor);
    }

}
