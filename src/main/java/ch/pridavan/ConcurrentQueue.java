/*
 * Wraps a string deque so several threads can add, peek, poll and test emptiness, each call
 * locking on the deque itself; peek and poll return null when it is empty.
 */
package ch.pridavan;

import java.util.ArrayDeque;

public class ConcurrentQueue {

	protected ArrayDeque<String> mQueue = new ArrayDeque<String>();
	
	public String head(){
		String head;
		
		synchronized(mQueue){
			head = mQueue.peek();
		}
		
		return head;
	}
	
	public void add(String packet){
		synchronized(mQueue){
			mQueue.add(packet);
		}
	}
	
	public String pop(){
		String head;

		synchronized(mQueue){
			head = mQueue.poll();
		}
		
		return head;
	}
	
	public boolean isEmpty(){
		boolean result;
		
		synchronized(mQueue){
			result = mQueue.peek() == null;
		}
		
		return result;
	}
	
}
