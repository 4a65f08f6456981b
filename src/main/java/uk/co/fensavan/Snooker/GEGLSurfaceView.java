/*
 * Hosts the game's OpenGL view. It sizes the drawing buffer, creates a GERenderer, and forwards
 * lifecycle calls and touches to that renderer. When the display is wider than
 * Main.MAXIMUM_SCREEN_WIDTH, the surface is fixed to that width with the height scaled to keep the
 * aspect ratio, while the renderer still gets the real display size. Touches are queued on the UI
 * thread through OnInput and reach native code only when the GL thread draws the next frame.
 */
package uk.co.fensavan.Snooker;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class GEGLSurfaceView extends GLSurfaceView {
    public GEGLSurfaceView(Context context, int nWidth, int nHeight)
    {
        super(context);
        
        int nFramebufferWidth	= nWidth;
        int nFramebufferHeight	= nHeight;
        
        // Example: a 2048x1536 display with a 1024 limit gives 1024 * (1536 / 2048) = 768, so the
        // buffer is 1024x768. The float cast keeps the ratio from truncating to 0. At or below the
        // limit the holder keeps its default size.
        if(nWidth > Main.MAXIMUM_SCREEN_WIDTH)
        {
            nFramebufferHeight	= (int)(Main.MAXIMUM_SCREEN_WIDTH * ((float)nHeight / nWidth));
            nFramebufferWidth	= Main.MAXIMUM_SCREEN_WIDTH;

            getHolder().setFixedSize(nFramebufferWidth, nFramebufferHeight);
        }
        
        // Touch positions come from getRawX/getRawY in display pixels, so the renderer gets the
        // display size alongside the buffer size.
        m_Renderer = new GERenderer(context, nWidth, nHeight, nFramebufferWidth, nFramebufferHeight);

        // setRenderer starts the GL thread and may be called only once per view, so m_Renderer
        // must already be assigned here.
        setRenderer(m_Renderer);
    }
    
    /**
     * After this m_Renderer is null, and every other method here dereferences it, so the view must
     * get no further lifecycle or touch calls.
     */
    public void onDestroy() {
        m_Renderer.Destroy();
        m_Renderer = null;
    }

    public void onPause() {
        m_Renderer.OnPause();
        super.onPause();
    }

    public void onResume() {
        m_Renderer.OnResume();
        super.onResume();
    }

    public GERenderer GetRenderer()
    {
        return m_Renderer;
    }
    
    /**
     * Only down, up and move are forwarded, all as button 0. Other actions, such as cancel or
     * multi-pointer events, are dropped. Returning true keeps this view receiving the rest of the
     * gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
                m_Renderer.OnInput(GERenderer.enumPRESSTYPE_Down, 0, event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                m_Renderer.OnInput(GERenderer.enumPRESSTYPE_Up, 0, event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                m_Renderer.OnInput(GERenderer.enumPRESSTYPE_Move, 0, event.getRawX(), event.getRawY());
                break;
        }
        
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            // SYSTEM_UI_FLAG_LOW_PROFILE - Request low profile mode.
            setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        return true;
    }
    
    GERenderer m_Renderer;
}
