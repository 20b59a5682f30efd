package com.ss.cropimage;

/**
 * An image in an IImageList. Only named as a type there; it declares no members.
 */
public interface IImage {
}
