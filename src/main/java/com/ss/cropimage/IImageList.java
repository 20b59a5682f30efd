package com.ss.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

/**
 * An interface for a collection of images.
 */
public interface IImageList extends Parcelable {
    /**
     * Implementations must also be Parcelable, so a list can be handed between components through
     * an Intent or saved state.
     */
    public void close();

    /**
     * Returned as a HashMap, so callers must not rely on any order of its keys.
     */
    public HashMap<String, String> getBucketIds();

    /*
     * Get the total number of images in the list.
     */
    public int getCount();

    /*
     * Get an IImage object for the given index.
     */
    public IImage getImageAt(int index);

    /*
     * Get the index for the given Image.
     */
    public int getImageIndex(IImage image);

    /*
     * Get an IImage object for the given Uri.
     */
    public IImage getImageForUri(Uri uri);

    /*
     * Returns whether any images exist in the list.
     */
    public boolean isEmpty();

    /**
     * Removes the image at the specified index from the list.
     *
     * @param index the index of the image to be removed
     * @return true if deletion succeeds
     */
    public boolean removeImageAt(int index);

    /**
     * Removes the image from the list.
     *
     * @param image the image to be removed
     * @return true if deletion succeeds
     */
    public boolean removeImage(IImage image);

    /**
     * Open database connection of image list.
     */
    public void open(ContentResolver cr);

    /**
     * Close deactivated database connection of image list.
     */
    public void deactivate();

    /**
     * Get thumbnail of the image at specified index, if missing,
     * create the thumbnail.
     */
    public void checkThumbnail(int idx) throws IOException;
}
