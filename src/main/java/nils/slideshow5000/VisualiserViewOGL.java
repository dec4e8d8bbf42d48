package nils.slideshow5000;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

class VisualiserViewOGL extends GLSurfaceView implements View.OnTouchListener 
{
	public static final boolean debugLog = false;
	protected VisualiserViewOGLRenderer m_Renderer;
	public Context m_Context;
	public Slideshow5000Activity m_MainActivity; 
	
	public VisualiserViewOGL(Context context, Slideshow5000Activity mainActivity) 
	{
		super(context);

		
		// Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
        
        m_Context = context;
        m_MainActivity = mainActivity;
        
    	setOnTouchListener(this);
        m_Renderer = new VisualiserViewOGLRenderer(context, mainActivity, null);
        
        // setEGLContextClientVersion must run before this call. setRenderer starts the render
        // thread and may only be called once for this view.
        setRenderer(m_Renderer);
	}
    // Implement the OnTouchListener   
    
    public void Close()
    {
    	// Make sure no non Opengl stuff is left open after destroying the Opengl stuff 
    	m_Renderer.CloseAllNonOpenglAssets();
    }
    
    public boolean onTouch(View v, MotionEvent event) 
    {
    	boolean processedTouchEvent = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) 
        {
    		// Checks run in this order: a showing visualisator offer takes priority over the pro
    		// offer, and the touch reaches the renderer only when neither is showing.
    		if (m_Renderer.isVisualisatorShowing())
    		{
    			m_MainActivity.BuyVisualisator5000();
    		}
    		else if(m_Renderer.isBuyProShowing())
    		{
				m_MainActivity.BuyPro();
    		}
    		else
    		{
    			// Any other touch opens the options menu and is passed on to the renderer
    			m_MainActivity.openOptionsMenu();
                m_Renderer.onTouch(v, event);
    		}
        }
        else 
        { 
        	// Only the initial press is handled
        	processedTouchEvent = false; 
        }

    	return processedTouchEvent;
    }
    
    /**
     * The view keeps no state of its own; the renderer saves and restores it.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	m_Renderer.onSaveInstanceState(savedInstanceState);
    }

    
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	m_Renderer.onRestoreInstanceState(savedInstanceState);
    }
    

	public void RefreshPlayList() 
	{
		m_Renderer.RefreshPlayList();
	}
    
}
