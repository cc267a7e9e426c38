package org.json;

import com.obnonor.lib.utils.LogUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * JSONArrayList is a simple wrapper to let a native Android JSONArray masquerade as a List interface.
 * The original JSONArray inside can be pulled out using toJSONArray().
 */
public class JSONArrayList<T> extends JSONArray implements List<T>{
	private static final String TAG = "JSONArrayList";
	
	/**
	 * All list operations and the JSONArray overrides below act on this inner array. The
	 * superclass's own storage stays empty, so a JSONArray method not overridden here does not see
	 * these elements.
	 */
	private JSONArray jsonArray = null;
	
	/**
	 * Constructor.
	 */
	public JSONArrayList() {
		super();
		jsonArray = new JSONArray();
	}

	/**
	 * Constructor.
	 */
	public JSONArrayList(Object object) {
		super();
		// Any non-null argument other than a JSONArray throws ClassCastException.
		if(object == null) jsonArray = new JSONArray();
		else jsonArray = (JSONArray)object;
	}

	/**
	 * Constructor.
	 */
	public JSONArrayList(JSONArray jsonArray) {
		super();
		// The passed array is stored, not copied, so changes through either reference show up in
		// both.
		if(jsonArray == null) this.jsonArray = new JSONArray();
		else this.jsonArray = jsonArray;
	}
	
  /**
   * Adds the specified object at the end of this List.
   */
	public boolean add(T object){
		jsonArray.put(object);
		
		return true;
	}
	
  /**
   * Inserts the specified object into this List at the specified location. The
   * object is inserted before any previous element at the specified location. If
   * the location is equal to the size of this List, the object is added at the
   * end. Elements with an index bigger or equal to the location are shifted up.
   */	
	public void add(int location, T object){
		int len = jsonArray.length();
		
		// Shifts from the end backwards so each element moves before its slot is overwritten:
		// [a,b,c] add(1,x) moves c to 3 and b to 2, giving [a,x,b,c].
		for(int i=len-1; i>=location; i--) {
			try {
				jsonArray.put(i + 1, jsonArray.opt(i));
			} catch(JSONException e) {
				LogUtil.e(TAG, "Failed to insert an object into JSONArray: " + e.getMessage());
			}
		}
		
		// A location past the end pads the gap with nulls; a JSONException undoes the shift and is
		// logged, not thrown.
		try {
			jsonArray.put(location, object);
			
		} catch(JSONException e) {
			if(location < len) jsonArray.remove(location);
			LogUtil.e(TAG, "Failed to insert an object into JSONArray: " + e.getMessage());
		}
		
	}
	
  /**
   * Adds the objects in the specified Collection to this List.
   * This method is equivalent to an sequence of calls to add() for each object
   * in the specified Collection.
   */	
	public boolean addAll(Collection<? extends T> col){
		Iterator it = col.iterator();
		
		while(it.hasNext()){
			Object item = it.next();
			
			jsonArray.put(item);
		}
		
		return true;
	}
	
  /**
   * Adds the objects in the specified Collection at the specified location in
   * this List. The objects are added in the order they are returned from the
   * Collection's iterator. Objects at this location or higher are shifted up.
   */	
	public boolean addAll(int location, Collection<? extends T> col){
		int len = jsonArray.length();
		int colLen = col.size();
		
		// Opens a gap of col.size() slots, so the collection must yield exactly that many items:
		// [a,b,c] addAll(1,[x,y]) gives [a,x,y,b,c].
		for(int i=len-1; i>=location; i--) {
			try {
				jsonArray.put(i + colLen, jsonArray.opt(i));
			} catch(JSONException e) {
				LogUtil.e(TAG, "Failed to insert an object into JSONArray: " + e.getMessage());
			}
		}
		
		Iterator it = col.iterator();
		
		while(it.hasNext()){
			Object item = it.next();
			
			try {
				jsonArray.put(location++, item);
				
			} catch(JSONException e) {
				if(--location < jsonArray.length()) jsonArray.remove(location);
				LogUtil.e(TAG, "Failed to insert an object into JSONArray: " + e.getMessage());
			}
		}
		
		return true;
	}
	
	/**
	 * Removes all elements from this List, leaving it empty.
	 */
	public void clear(){
		// Replaces the inner array rather than emptying it. An array passed in or returned by
		// toJSONArray keeps its elements and is no longer linked to this list.
		jsonArray = null;
		jsonArray = new JSONArray();
	}
	
	/**
	 * Returns whether this List contains the specified object
	 */
	public boolean contains(Object object){
		boolean found;
		int len = jsonArray.length();
		
		for(int i=0; i<len; i++){
			Object item = jsonArray.opt(i);
			
			// Null matches only null; anything else is compared with equals.
			found = object == null ? item == null : object.equals(item);
			
			if(found) return true;
		}
		
		return false;
	}
	
  /**
   * Returns whether this List contains all of the objects of the specified Collection.
   * Returns false if any element in the specified Collection is not in this List. 
   */
	public boolean containsAll(Collection<?> col){
		int len = jsonArray.length();
		int count = 0;
		Iterator it = col.iterator();
		
		while(it.hasNext()){
			Object object = it.next();
		
			for(int i=0; i<len; i++){
				Object item = jsonArray.opt(i);
				
				if(object == null ? item == null : object.equals(item)) {
					count++;
					break;
				}
			}
		}
		
		return count == col.size();
	}
	
  /**
   * Returns the object at the specified location in this List.
   * 
   */	
	public T get(int location){
		// opt returns null for an index out of range instead of throwing.
		return (T) jsonArray.opt(location);
	}
	
  /**
   * Returns the index in this List of the first occurrence of the
   * specified object, or -1 if there is no such
   * occurrence.
   */	
	public int indexOf(Object object){
		int len = jsonArray.length();
		
		for(int i=0; i<len; i++){
			Object item = jsonArray.opt(i);
			
			if(object == null ? item == null : object.equals(item)) return i;
		}
		
		return -1;
	}
	
  /**
   * Returns true if this List has no objects. 
   */
	public boolean isEmpty(){
		return jsonArray.length() == 0;
	}
	
  /**
   * Returns an Iterator on the objects of this List.
   * 
   * @see Iterator
   */	
	public Iterator<T> iterator() {
		// Iterators read the live array by index with no modification check; next() past the end
		// returns null.
		return new JSONArrayListIterator();
	}
	
  /**
   * Returns the index in this List of the last occurrence of the
   * specified object, or -1 if there is no such
   * occurrence.
   *
   */	
	public int lastIndexOf(Object object) {
		int len = jsonArray.length();
		
		for(int i=len-1; i>=0; i--){
			Object item = jsonArray.opt(i);
			
			if(object == null ? item == null : object.equals(item)) return i;
		}	
		
		return -1;
	}
	
	public ListIterator<T> listIterator() {
		return new JSONArrayListListIterator();
	}
	
	public ListIterator<T> listIterator(int location) {
		// Starts at location; next() walks forward over the live array.
		return new JSONArrayListListIterator(location);
	}
	
  /**
   * Removes the object at the specified location from this List.
   * 
   */	
	public T remove(int location) {
		// An index out of range returns null rather than throwing.
		return (T) jsonArray.remove(location);
	}
	
  /**
   * Removes the first occurrence in this List of the
   * specified object. Each object is compared using
   * object.equals.
   *
   * @see #remove(int)
   */	
	public boolean remove(Object object) {
		int len = jsonArray.length();
		
		for(int i=0; i<len; i++){
			Object item = jsonArray.opt(i);
			
			// Removes only the first match.
			if(object == null ? item == null : object.equals(item)){
				jsonArray.remove(i);
				return true;
			}
		}
		
		return false;
	}
	
  /**
   * Removes all occurrences in this List of each object
   * from the specified Collection. Returns whether the number of removed
   * elements equals the size of the specified Collection.
   */	
	public boolean removeAll(Collection<?> col) {
		int count = 0;
		Iterator it = col.iterator();
		
		while(it.hasNext()){
			Object object = it.next();
		
			// walk backwards so removals don't shift unvisited elements
			for(int i=jsonArray.length()-1; i>=0; i--){
				Object item = jsonArray.opt(i);
				
				if(object == null ? item == null : object.equals(item)){
					jsonArray.remove(i);
					count++;
				}
			}
		}
		
		return count == col.size();
	}
	
  /**
   * Not supported; leaves this List unchanged and returns false.
   */	
	public boolean retainAll(Collection<?> collection) {
		return false;
	}
	
  /**
   * Replaces the object at the specified location in this List with the
   * specified object.
   * 
   */	
	public T set(int location, T object) {
		try {
			// Returns the previous value, or null if location was past the end, in which case the
			// gap is padded with nulls. A logged JSONException also yields null.
			Object oldValue = jsonArray.opt(location);
			jsonArray.put(location, object);
			return (T) oldValue;
		} catch(JSONException e) {
			LogUtil.e(TAG, "Failed to set an object at JSONArray: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns the number of objects in this List. 
	 */
	public int size() {
		return jsonArray.length();
	}
	
  /**
   * Returns a List of the objects between start (inclusive) and
   * end (exclusive).
   *
   */	
	public List<T> subList(int start, int end) {
		JSONArrayList<T> sub = null;
		int len = jsonArray.length();
		
		// Returns a copy, not a view. Out-of-range bounds give null, and start >= end gives an
		// empty list.
		if(start >= 0 && end <= len){
			sub = new JSONArrayList<T>();
			
			for(int i=start; i<end; i++){
				Object item = jsonArray.opt(i);
				// put is overridden, so this fills sub's inner array.
				sub.put((T) item);
			}	
		}
		
		return sub;
	}
	
	/**
	 * Returns a new array containing the objects in this List.
	 *
	 */
	public Object[] toArray() {
		int len = jsonArray.length();
		// A snapshot; later changes to the list do not affect it.
		Object[] arr = new Object[len];
		
		for(int i=0; i<len; i++){
			Object item = jsonArray.opt(i);
			arr[i] = item;
		}
		
		
		return arr;
	}

	public <T>T[] toArray(T[] array) {
		return null;
	}

	/**
	 * Converts the instance to a JSONArray.
	 * 
	 * @return the instance in the form of a JSONArray.
	 */
	public JSONArray toJSONArray() {
		// Returns the live inner array, not a copy, until clear() replaces it.
		return jsonArray;
	}
	
	/**
	 * Inner class that implements a compatible subset of the Iterator interface.
	 */
	private class JSONArrayListIterator<T> implements Iterator<T> {
		private int index = 0;
		
		public boolean hasNext() {
			return index < jsonArray.length();
		}
		
		public T next() {
			T item = (T) jsonArray.opt(index);
			++index;
			return item;
		}
		
		public void remove() {
			
		}
	}
	
	/**
	 * Inner class that implements a compatible subset of the ListIterator interface.
	 */
	private class JSONArrayListListIterator<T> implements ListIterator<T> {
		private int index = 0;
		
		public JSONArrayListListIterator() {
		}
		
		public JSONArrayListListIterator(int location) {
			index = location;
		}
		
		public boolean hasNext() {
			return index < jsonArray.length();
		}
		
		public T next() {
			T item = (T) jsonArray.opt(index);
			++index;
			return item;
		}
		
		public int nextIndex() {
			return 0;
		}
		
		public boolean hasPrevious() {
			return false;
		}
		
		public T previous() {
			return null;
		}
		
		public int previousIndex() {
			return 0;
		}
		
		public void remove() {
			
		}
		
		public void add(T object) {
			
		}
		
		public void set(T object) {
			
		}
	}
	
	@Override
	public boolean equals(Object o) {
		return jsonArray.equals(o instanceof JSONArrayList ? ((JSONArrayList<?>) o).jsonArray : o);
	}

	/**
	 * Accessors from here on forward to the inner array, so reads see its elements rather than the
	 * empty superclass storage.
	 */
	@Override
	public boolean getBoolean(int index) throws JSONException {
		return jsonArray.getBoolean(index);
	}

	@Override
	public double getDouble(int index) throws JSONException {
		return jsonArray.getDouble(index);
	}

	@Override
	public int getInt(int index) throws JSONException {
		return jsonArray.getInt(index);
	}

	@Override
	public JSONArray getJSONArray(int index) throws JSONException {
		return jsonArray.getJSONArray(index);
	}

	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		return jsonArray.getJSONObject(index);
	}

	@Override
	public long getLong(int index) throws JSONException {
		return jsonArray.getLong(index);
	}

	@Override
	public String getString(int index) throws JSONException {
		return jsonArray.getString(index);
	}

	@Override
	public int hashCode() {
		return jsonArray.hashCode();
	}

	@Override
	public boolean isNull(int index) {
		return jsonArray.isNull(index);
	}

	@Override
	public String join(String separator) throws JSONException {
		return jsonArray.join(separator);
	}

	@Override
	public int length() {
		return jsonArray.length();
	}

	@Override
	public Object opt(int index) {
		return jsonArray.opt(index);
	}

	@Override
	public boolean optBoolean(int index, boolean fallback) {
		return jsonArray.optBoolean(index, fallback);
	}

	@Override
	public boolean optBoolean(int index) {
		return jsonArray.optBoolean(index);
	}

	@Override
	public double optDouble(int index, double fallback) {
		return jsonArray.optDouble(index, fallback);
	}

	@Override
	public double optDouble(int index) {
		return jsonArray.optDouble(index);
	}

	@Override
	public int optInt(int index, int fallback) {
		return jsonArray.optInt(index, fallback);
	}

	@Override
	public int optInt(int index) {
		return jsonArray.optInt(index);
	}

	@Override
	public JSONArray optJSONArray(int index) {
		return jsonArray.optJSONArray(index);
	}

	@Override
	public JSONObject optJSONObject(int index) {
		return jsonArray.optJSONObject(index);
	}

	@Override
	public long optLong(int index, long fallback) {
		return jsonArray.optLong(index, fallback);
	}

	@Override
	public long optLong(int index) {
		return jsonArray.optLong(index);
	}

	@Override
	public String optString(int index, String fallback) {
		return jsonArray.optString(index, fallback);
	}

	@Override
	public String optString(int index) {
		return jsonArray.optString(index);
	}

	/**
	 * The put overloads return the inner array, not this list, so chained calls continue on the
	 * inner array only.
	 */
	@Override
	public JSONArray put(boolean value) {
		return jsonArray.put(value);
	}

	@Override
	public JSONArray put(double value) throws JSONException {
		return jsonArray.put(value);
	}

	@Override
	public JSONArray put(int index, boolean value) throws JSONException {
		return jsonArray.put(index, value);
	}

	@Override
	public JSONArray put(int index, double value) throws JSONException {
		return jsonArray.put(index, value);
	}

	@Override
	public JSONArray put(int index, int value) throws JSONException {
		return jsonArray.put(index, value);
	}

	@Override
	public JSONArray put(int index, long value) throws JSONException {
		return jsonArray.put(index, value);
	}

	@Override
	public JSONArray put(int index, Object value) throws JSONException {
		return jsonArray.put(index, value);
	}

	@Override
	public JSONArray put(int value) {
		return jsonArray.put(value);
	}

	@Override
	public JSONArray put(long value) {
		return jsonArray.put(value);
	}

	@Override
	public JSONArray put(Object value) {
		return jsonArray.put(value);
	}

	@Override
	public JSONObject toJSONObject(JSONArray names) throws JSONException {
		return jsonArray.toJSONObject(names);
	}

	@Override
	public String toString() {
		return jsonArray.toString();
	}

	@Override
	public String toString(int indentSpaces) throws JSONException {
		return jsonArray.toString(indentSpaces);
	}
	
}
