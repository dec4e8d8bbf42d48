package nils.slideshow5000;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Permits equal the number of adds. A duplicate add only moves the existing entry to the back and
 * releases no permit.
 */
public class ThreadSafeBlockingThumbList
{
	protected ArrayList<Integer> m_TheList = new ArrayList<Integer>();
	protected Semaphore m_Semaphore = new Semaphore(0);
	
	public void AddToBack(int theInt)
	{
		// only if not exists yet, else shift towards the back
		
		synchronized (m_TheList)
		{
			for(int i = 0; i <  m_TheList.size(); i++)
			{
				// Compares unboxed int values.
				if(m_TheList.get(i) == theInt)
				{
					Integer j = m_TheList.get(i);
					m_TheList.remove(i);
					m_TheList.add(j);
					return;
				}
			}
			m_TheList.add(theInt);
			m_Semaphore.release(); // one more element available
		}
	}
	
	public int BlockingGetFromBack() throws InterruptedException
	{
		m_Semaphore.acquire(); // block until an element is available
		
		// sync with adding/removing
		synchronized (m_TheList)
		{
			// A permit left over after Remove can find the list empty, which yields -1.
			if(m_TheList.isEmpty())
				return -1;
			
			Integer theItem = m_TheList.get(m_TheList.size()-1);
			m_TheList.remove(m_TheList.size()-1);
			
			return theItem;
		}
	}
	
	// doesn't decrement the number of available elements,
	// so a later get may return -1
	public void Remove(int TheInt) throws InterruptedException
	{
		// sync with adding/getting elements
		synchronized (m_TheList)
		{
			for(int i = 0; i <  m_TheList.size(); i++)
			{
				if(m_TheList.get(i) == TheInt)
				{
					m_TheList.remove(i);
					break;
				}
			}
		}
	}

	public void Clear()
	{
		synchronized (m_TheList)
		{
			m_TheList.clear();
			// Draining keeps the permits in step with the now empty list.
			m_Semaphore.drainPermits();
		}
	}
	
	public int GetCount()
	{
		synchronized (m_TheList)
		{
			return m_TheList.size();
		}
	}
}
