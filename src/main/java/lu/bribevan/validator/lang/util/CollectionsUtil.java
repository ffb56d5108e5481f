package lu.bribevan.validator.lang.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Static helpers for arrays, lists and maps; only first, last and isEmpty accept a null container.
 */
public final class CollectionsUtil {

    private CollectionsUtil() {}

    /**
     * Returns an iterator over the given array
     * @param array The array for the iterator to iterate over
     * @param <T> The type of objects the given array contains
     * @return An iterator over the elements of the given array
     */
    public static <T> Iterator<T> iterator(T[] array) {
        // The array must not be null, since hasNext reads its length on the first call.
        return new ArrayIterator<>(array);
    }

    /**
     * Tries to find the first element in an iterator over which fulfills a given condition.
     * If the condition is never met, <b>null</b> will be returned.
     * @param iterator The iterator to iterate over
     * @param condition The condition which indicates whether to return the corresponding element
     * @param <T> The type of objects the given iterator provides
     * @return The first element for which <b>condition</b> is met, <b>null</b> if it was never met
     */
    public static <T> T find(Iterator<T> iterator, ObjectCondition<T> condition) {
        // A null result is ambiguous: it is also returned when the matching element is itself
        // null.
        for (T item;iterator.hasNext();) {
            item = iterator.next();
            if(condition.accept(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Tries to find the first element in a collection over which fulfills a given condition.
     * If the condition is never met, <b>null</b> will be returned.
     * @param collection The collection to iterate over
     * @param condition The condition which indicates whether to return the corresponding element
     * @param <T> The type of objects the given collection contains
     * @return The first element for which <b>condition</b> is met, <b>null</b> if it was never met
     */
    public static <T> T find(Collection<T> collection, ObjectCondition<T> condition) {
        // The collection must not be null.
        return find(collection.iterator(), condition);
    }

    /**
     * Tries to find the first element in an array over which fulfills a given condition.
     * If the condition is never met, <b>null</b> will be returned.
     * @param array The array to iterate over
     * @param condition The condition which indicates whether to return the corresponding element
     * @param <T> The type of objects the given array contains
     * @return The first element for which <b>condition</b> is met, <b>null</b> if it was never met
     */
    public static <T> T find(T[] array, ObjectCondition<T> condition) {
        // Unlike first and last, a null array fails here on the first hasNext call.
        return find(new ArrayIterator<>(array), condition);
    }

    /**
     * Fetches the first element of an array. Other than accessing the element directly via
     * <i>array[0]</i> this method will check for the array being <b>null</b> or empty and then
     * preventing an exception to be thrown. Instead <b>null</b> will be returned.
     * @param array The array to fetch the first element of
     * @param <T> The type of objects the given array contains
     * @return The first element of the given array, <b>null</b> if the array is empty or not even
     * instantiated
     */
    public static <T> T first(T[] array) {
        // Also returns null when the first element itself is null.
        if (array != null && array.length > 0) {
            return array[0];
        } else {
            return null;
        }
    }

    /**
     * Fetches the first element of a list. Other than accessing the element directly via
     * <i>list.get(0)</i> this method will check for the list being <b>null</b> or empty
     * and then preventing an exception to be thrown. Instead <b>null</b> will be returned.
     * @param list The list to fetch the first element of
     * @param <T> The type of objects the given list contains
     * @return The first element of the given list, <b>null</b> if the list is empty or not even
     * instantiated
     */
    public static <T> T first(List<T> list) {
        // Also returns null when the first element itself is null.
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Fetches the last element of an array. Other than accessing the element directly via
     * <i>array[array.length - 1]</i> this method will check for the array being <b>null</b> or
     * empty and then preventing an exception to be thrown. Instead <b>null</b> will be returned.
     * @param array The array to fetch the last element of
     * @param <T> The type of objects the given array contains
     * @return The last element of the given array, <b>null</b> if the array is empty or not even
     * instantiated
     */
    public static <T> T last(T[] array) {
        if (array != null && array.length > 0) {
            // For a length of 3 this reads index 2.
            return array[array.length - 1];
        } else {
            return null;
        }
    }

    /**
     * Fetches the last element of a list. Other than accessing the element directly via
     * <i>list.get(list.size() - 1)</i> this method will check for the list being <b>null</b> or
     * empty and then preventing an exception to be thrown. Instead <b>null</b> will be returned.
     * @param list The list to fetch the last element of
     * @param <T> The type of objects the given list contains
     * @return The last element of the given list, <b>null</b> if the list is empty or not even
     * instantiated
     */
    public static <T> T last(List<T> list) {
        if (list != null && !list.isEmpty()) {
            return list.get(list.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the first element which fulfills a given condition. The algorithm is
     * similar to {@link CollectionsUtil#find(Iterator, ObjectCondition)}.
     * @param iterator The iterator to pass over
     * @param condition The condition which indicates whether to return the index of the given
     *                 element
     * @param <T> The type of objects the given iterator provides
     * @return The first index of an element for which <b>condition</b> is met, <b>-1</b> if it was
     * never met
     */
    public static <T> int indexOf(Iterator<T> iterator, ObjectCondition<T> condition) {
        // The index counts every element visited, rejected ones included; a match on the third
        // element returns 2.
        int index = 0;
        while (iterator.hasNext()) {
            if (condition.accept(iterator.next())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns the index of the first element which fulfills a given condition. The algorithm is
     * similar to {@link CollectionsUtil#find(Iterator, ObjectCondition)}.
     * @param array The array to pass over
     * @param condition The condition which indicates whether to return the index of the given
     *                 element
     * @param <T> The type of objects the given array contains
     * @return The first index of an element for which <b>condition</b> is met, <b>-1</b> if it was
     * never met
     */
    public static <T> int indexOf(T[] array, ObjectCondition<T> condition) {
        return indexOf(new ArrayIterator<>(array), condition);
    }

    /**
     * Returns the index of the first element which fulfills a given condition. The algorithm is
     * similar to {@link CollectionsUtil#find(Iterator, ObjectCondition)}.
     * @param collection The collection to pass over
     * @param condition The condition which indicates whether to return the index of the given
     *                 element
     * @param <T> The type of objects the given collection contains
     * @return The first index of an element for which <b>condition</b> is met, <b>-1</b> if it was
     * never met
     */
    public static <T> int indexOf(Collection<T> collection, ObjectCondition<T> condition) {
        return indexOf(collection.iterator(), condition);
    }

    /**
     * Iterates through a given iterator and collects all elements which fulfill a given
     * condition. The returned list might be empty but not <b>null</b>
     * @param iterator The iterator to iterate through
     * @param condition The condition indicating whether the corresponding
     *                 element should be added to the filtered list
     * @return A list filtered by the given condition, might be empty but not <b>null</b>
     */
    public static <T> List<T> filter(Iterator<T> iterator, ObjectCondition<T> condition) {
        final ArrayList<T> list = new ArrayList<>();
        while (iterator.hasNext()) {
            // Matching elements are added in iteration order, duplicates kept.
            ObjectUser.useObjectWhen(iterator.next(), condition, list::add);
        }
        return list;
    }

    /**
     * Iterates through a given array and collects all elements which fulfill a given
     * condition. The returned array might be empty but not <b>null</b>
     * @param array The array to iterate through
     * @param condition The condition indicating whether the corresponding
     *                 element should be added to the filtered array
     * @return An array filtered by the given condition, might be empty but not <b>null</b>
     */
    public static <T> T[] filter(T[] array, ObjectCondition<T> condition) {
        // a zero-length copy keeps the runtime component type of the given array
        return filter(new ArrayIterator<>(array), condition).toArray(Arrays.copyOf(array, 0));
    }

    /**
     * Iterates through a given list and collects all elements which fulfill a given
     * condition. The returned list might be empty but not <b>null</b>
     * @param collection The list to iterate through
     * @param condition The condition indicating whether the corresponding
     *                 element should be added to the filtered list
     * @return A list filtered by the given condition, might be empty but not <b>null</b>
     */
    public static <T> List<T> filter(List<T> collection, ObjectCondition<T> condition) {
        // The result is a new ArrayList, independent of the given list.
        return filter(collection.iterator(), condition);
    }

    /**
     * Verifies whether a given array is empty or not instantiated, thus <b>null</b>.
     * @param array The array to check
     * @return <b>true</b> if the given array is empty or <b>null</b>, <b>false</b> otherwise
     */
    public static <T> boolean isEmpty(T[] array) {
        // A length is never negative, so this equals a check for zero.
        return array == null || array.length <= 0;
    }

    /**
     * Verifies whether a given collection is empty or not instantiated, thus <b>null</b>.
     * @param collection The collection to check
     * @return <b>true</b> if the given collection is empty or <b>null</b>, <b>false</b> otherwise
     */
    public static <T> boolean isEmpty(Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Instantiates a new {@link Map.Entry} with the given key and value
     * @param key The key for the entry
     * @param value The value for the entry
     * @param <K> The type of the key
     * @param <V> The type of the value
     * @return The instance of a new entry with the given <b>key</b> and <b>value</b>
     * @see Map.Entry
     */
    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        // The entry is mutable through setValue and accepts a null key or value.
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    /**
     * Instantiates a new {@link Map} and fills it with a given sequence of entries
     * @param entries The entries to fill the new map with
     * @param <K> The type of the keys to be used for the entries and the new map
     * @param <V> The type of the values to be used for the entries and the new map
     * @return A new map with all given entries included
     * @see Map.Entry
     */
    @SafeVarargs
    public static <K, V> Map<K, V> map(Map.Entry<K, V> ... entries) {
        // A later entry with an equal key overwrites an earlier one, and iteration order of the
        // HashMap does not follow the order of the entries.
        final Map<K, V> map = new HashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    /**
     * Iterator without remove support; the default remove throws UnsupportedOperationException.
     */
    private static final class ArrayIterator<T> implements Iterator<T> {

       /**
        * Index of the element last returned, -1 before the first call; for a length of 2 it goes
        * -1, 0, 1, after which hasNext is false.
        */
       int position = -1;
       final T[] array;

       private ArrayIterator(T[] array) {
           this.array = array;
       }

       @Override
       public boolean hasNext() {
           return this.position + 1 < this.array.length;
       }

       @Override
       public T next() {
           if (!this.hasNext()) {
               throw new NoSuchElementException();
           } else {
               // Pre-increment, so the first call returns array[0].
               return array[++position];
           }
       }

    }
}
