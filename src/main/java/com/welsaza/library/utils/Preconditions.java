package com.welsaza.library.utils;

/**Argument checks whose exceptions always carry a message, since the callers log e.getMessage(). */
public final class Preconditions {

	private Preconditions() {
	}

	/**@throws NullPointerException if reference is null */
	public static <T> T checkNotNull(T reference) {
		if(reference == null) {
			throw new NullPointerException("Null reference.");
		}
		return reference;
	}

	/**@throws IndexOutOfBoundsException unless 0 <= start <= end <= size */
	public static void checkPositionIndexes(int start, int end, int size) {
		if(start < 0 || end < start || end > size) {
			throw new IndexOutOfBoundsException("Indexes [" + start + ", " + end + "] out of range 0.." + size + ".");
		}
	}

	/**@throws IndexOutOfBoundsException unless 0 <= index < size */
	public static int checkElementIndex(int index, int size) {
		if(index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " out of range 0.." + (size - 1) + ".");
		}
		return index;
	}
}
