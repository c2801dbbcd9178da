package com.lannolor;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * The library's own C-style helpers: arrays of new instances, bounded byte copies, logging, and
 * the k-d tree that orders the fandeck key records for the sensor's nearest-colour search.
 */
public class CFunctions {
    public static StorageStructures.storageKDTreeRecord[] globalNodeArray;

    @SuppressWarnings("unchecked")
    public static <T> T[] allocateArray(Class<T> type, int n)
    {
        T[] array = (T[]) Array.newInstance(type, n);
        try {
            for (int i = 0; i < n; i++)
                array[i] = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return array;
    }

    /**
     * Copies n bytes, or fewer where either array is shorter.
     */
    public static void memcpy(byte[] dst, byte[] src, int n)
    {
        System.arraycopy(src, 0, dst, 0, Math.min(n, Math.min(dst.length, src.length)));
    }

    public static void memset(byte[] dst, byte value)
    {
        Arrays.fill(dst, value);
    }

    public static void NSLog(String message)
    {
        Log.d("NSLog: ", message);
    }

    /**
     * Builds a balanced k-d tree in place over globalNodeArray[start..end]: the range is sorted on
     * point[dim], its middle record becomes the node, and the lower and upper parts become its left
     * and right subtrees on the next dimension. An empty part is marked with numRecords.
     *
     * @return the index of the node, or numRecords for an empty range
     */
    public static short kdtree(short start, short end, byte dim, short numRecords)
    {
        if (start > end)
            return numRecords;
        Arrays.sort(globalNodeArray, start, end + 1, (x, y) -> Float.compare(x.point[dim], y.point[dim]));
        short middle = (short) ((start + end) / 2);
        byte nextDim = (byte) ((dim + 1) % 3);
        StorageStructures.storageKDTreeRecord node = globalNodeArray[middle];
        node.dim = dim;
        node.leftIndex = kdtree(start, (short) (middle - 1), nextDim, numRecords);
        node.rightIndex = kdtree((short) (middle + 1), end, nextDim, numRecords);
        return middle;
    }
}
