/*
 * Bridges Android and the native game library. It drives native init, resize and render from the
 * GL callbacks, feeds the library queued input, and serves native calls for asset reads, sound and
 * paths. Input arrives on the UI thread through OnInput into m_PressPool and is replayed to native
 * handlers, in arrival order, at the start of each onDrawFrame. Effects use a lazily created
 * SoundPool whose recent stream ids sit in a ring buffer, while music uses a single looping
 * MediaPlayer. Pausing saves the native task id and releases all audio, and resuming hands the
 * task id back to native code.
 */
package uk.co.fensavan.Snooker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GERenderer implements GLSurfaceView.Renderer
{
    /**
     * Press type codes shared by GEGLSurfaceView, Main and onDrawFrame; GEPress stores them as
     * plain ints, and any other value is ignored when replayed.
     */
    static final int	enumPRESSTYPE_Down = 0;
    static final int	enumPRESSTYPE_Up = 1;
    static final int	enumPRESSTYPE_Move = 2;
    static final int	enumPRESSTYPE_Back = 3;   // Android sends separate back message
    /**
     * Maximum simultaneous SoundPool streams. This is also how many of the latest stream ids
     * StopAllFX stops.
     */
    static final int	m_nSoundpoolStreams	= 20;
    
    private Context 	    m_context = null;
    
    /**
     * The screen size is fixed at construction, while the framebuffer size is overwritten by each
     * onSurfaceChanged.
     */
    private int				m_nScreenWidth, m_nScreenHeight;
    public  int             m_nFramebufferWidth, m_nFramebufferHeight;
    /**
     * Roll, pitch and yaw in that order, written by SetRPY and copied out by GetRPY.
     */
    private float[]         m_fRPY	= new float[3];
    /**
     * Filled on the UI thread and drained on the GL thread, so every access locks on the list
     * itself. The 128 is only an initial capacity; the list grows past it.
     */
    private ArrayList<GEPress> m_PressPool	= new ArrayList<GEPress>(128);
    private String          m_strAPKPath	= new String();
    private SoundPool       m_SoundPool	= null;
    private MediaPlayer     m_MediaPlayer	= null;	// music with looping
    /**
     * Ring buffer: m_nNextFXStream is the slot the next successful play overwrites, so the 21st
     * play replaces slot 0. Slots never written hold 0.
     */
    private int[]           m_nFXStreams	= new int[m_nSoundpoolStreams];	// latest ids from play()
    private int             m_nNextFXStream	= 0;
    
    /**
     * 0 means no task was saved, so OnResume skips nativeFirstTask.
     */
    private int             m_nLastTask		= 0;
    private boolean			m_bInNative = false;

    public GERenderer(Context context, int nWidth, int nHeight, int nFramebufferWidth, int nFramebufferHeight) {
        m_context				= context;
        m_nScreenWidth			= nWidth;
        m_nScreenHeight			= nHeight;
        m_nFramebufferWidth		= nFramebufferWidth;
        m_nFramebufferHeight	= nFramebufferHeight;
    }
    
    /**
     * Runs on the UI thread but is synchronized with the GL callbacks, so these native calls never
     * overlap a frame. The task is read before the release press so the press cannot change what
     * gets saved.
     */
    public synchronized void OnPause() {
        // Save task number so we can restore it later
        m_nLastTask = nativeGetCurrentTask();
        
        // Call a mouse-up to release anything in progress
        nativeOnPressUp(0, 0.0f, 0.0f);

        // The player is released, so music has to be loaded again through LoadSound before
        // PlaySound can play it.
        if(m_MediaPlayer != null) {
            if(m_MediaPlayer.isPlaying() == true)
                m_MediaPlayer.stop();
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        
        // Kill the soundpool
        StopAllFX();
        // Stops the tracked streams before releasing the pool. Sample ids from the released pool
        // do not carry over, so effects must be reloaded after resume.
        UnloadSoundpool(); 
    }

    /**
     * Only replays a task when OnPause saved a non-zero one.
     */
    public void OnResume() {
        if (m_nLastTask != 0)
            nativeFirstTask(m_nLastTask);
    }
    
    public void Destroy() {
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        UnloadSoundpool();
    }
    
    public void SetRPY(float fRoll, float fPitch, float fYaw) {
        m_fRPY[0]	= fRoll;
        m_fRPY[1]	= fPitch;
        m_fRPY[2]	= fYaw;
    }

    /**
     * Copies three floats, so fRPY must hold at least 3 elements.
     */
    public void GetRPY(float[] fRPY) {
        System.arraycopy(m_fRPY, 0, fRPY, 0, 3);
    }

    //////////////////////////////////////////////////////////////////////////
    //	onSurfaceCreated()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GLSurfaceView calls this whenever a GL context is created, including after the context
        // is lost, so nativeInit can run more than once. The resize follows at once so native code
        // knows both sizes before the first frame.
        m_bInNative = true;
        nativeInit();  
        nativeResize(m_nScreenWidth, m_nScreenHeight, m_nFramebufferWidth, m_nFramebufferHeight);
        m_bInNative = false;
    }

    //////////////////////////////////////////////////////////////////////////
    //	onSurfaceChanged()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int w, int h) {
        // The surface's real size replaces the constructor's buffer size; with setFixedSize in
        // effect this is the fixed size.
        m_nFramebufferWidth		= w;
        m_nFramebufferHeight	= h;

        m_bInNative = true;
        nativeResize(m_nScreenWidth, m_nScreenHeight, m_nFramebufferWidth, m_nFramebufferHeight);
        m_bInNative = false;
    }

    //////////////////////////////////////////////////////////////////////////
    //	onDrawFrame()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if(m_bInNative == false) {
            // Now poll for pressings
            synchronized(m_PressPool) {
                int			nButton;
                int			nNumPresses = m_PressPool.size();
                float		fX, fY;
                GEPress		gePress;

                for(int nPressIndex = 0; nPressIndex < nNumPresses; nPressIndex++) {
                    gePress	= m_PressPool.get(nPressIndex);

                    if(gePress != null && gePress.GetPressCoords() != null) {
                        fX		= gePress.GetPressCoords()[0];
                        fY		= gePress.GetPressCoords()[1];
                        nButton	= gePress.GetButton();

                        if( gePress.GetPressType() == enumPRESSTYPE_Up )
                            nativeOnPressUp( nButton, fX, fY );
                        else if( gePress.GetPressType() == enumPRESSTYPE_Down )
                            nativeOnPressDown( nButton, fX, fY );
                        else if( gePress.GetPressType() == enumPRESSTYPE_Move )
                            nativeOnPressMove( nButton, fX, fY );
                        else if( gePress.GetPressType() == enumPRESSTYPE_Back ) {
                            // NOTE: If this returns 1, the native side did not handle the back press, so move the task to the back
                            // A return of 1 sends the activity to the back instead of finishing it.
                            if( nativeOnBack() == 1) {
                                ((Main)m_context).moveTaskToBack(true);
                            }
                    
                        }
                    }
                }

                // Each press is delivered once; without the clear, presses would be replayed every
                // frame.
                m_PressPool.clear();
            }

            // Render
            m_bInNative = true;
            // Rendering follows the replay, so a frame already reflects the presses queued before
            // it.
            nativeRender();
            m_bInNative = false;
        }
    }

    public int GetScreenWidth() { 
        return m_nScreenWidth;
    }

    public int GetScreenHeight() {
        return m_nScreenHeight;
    }

    // Called from C++
    long FileSize(String strFilename) {
        AssetFileDescriptor assdesc;
        AssetManager assman = m_context.getAssets();
        long length = 0;
    
        // Length comes from the asset's file descriptor; an IOException leaves it 0.
        try {
            assdesc = assman.openFd(strFilename);
            length = assdesc.getLength();
            assdesc.close();
        } catch (IOException e) {
            // No need to check anything, the length is 0 so the caller handles this anyway
        }
    
        return length;
    }
    
    // Called from C++
    int LoadFile(String strFilename, byte[] data) {
        int bytesread = 0;
        AssetManager assman = m_context.getAssets();
    
        // Returns the count from one read into data, which the caller allocates. An IOException
        // leaves 0, and an empty asset makes read return -1 when data is non-empty.
        try {
            InputStream instr = assman.open(strFilename, AssetManager.ACCESS_BUFFER);
            bytesread = instr.read(data);
            instr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytesread;
    }
    
    /**
     * Looks the name up as a raw resource in this class's package; an unknown name gives -1. Type
     * 0 returns a SoundPool sample id. Type 1 returns 0 only when it creates the player; if one
     * already exists, the old one is kept and -1 is returned. Any other type returns -1.
     */
    public int LoadSound(String strSound, int nType) {
        int	nResourceID = m_context.getResources().getIdentifier(strSound, "raw", getClass().getPackage().getName());
        int nID = -1;
        
        if(nResourceID == 0)
            return -1;
            
        switch(nType) {
            case 0:     // FX
            {
                // 20 streams on the music stream, so the volume keys handled by Main adjust
                // effects too.
                if(m_SoundPool == null)
                    m_SoundPool = new SoundPool(m_nSoundpoolStreams, AudioManager.STREAM_MUSIC, 0);
                
                nID = m_SoundPool.load(m_context, nResourceID, 1);
            }
            break;
            
            case 1:     // MUSIC
            {
                if(m_MediaPlayer == null) {
                    m_MediaPlayer = MediaPlayer.create(m_context, nResourceID);
                    m_MediaPlayer.setLooping(true);
                    nID = 0;
                }
            }
            break;
        }

        return nID;
    }
    
    /**
     * For type 0, nSoundID is a sample id from LoadSound; both channels get fVolume, and nLoop
     * follows SoundPool (-1 forever, n for n extra plays). A play id of 0 means failure and is not
     * recorded. For type 1, nLoop and fVolume are ignored and the track restarts from 0, returning
     * 1.
     */
    public int PlaySound(int nSoundID, int nType, int nLoop, float fVolume) {
        int nRet = -1;
        
        switch(nType) {
            case 0:     // FX
            {               
                // Play the sound
                if(m_SoundPool != null)
                    nRet = m_SoundPool.play(nSoundID, fVolume, fVolume, 1, nLoop, 1);
                if(nRet > 0) {
                    m_nFXStreams[m_nNextFXStream] = nRet;
                    // Example: after writing slot 19, (19 + 1) % 20 wraps the index back to 0.
                    m_nNextFXStream = (m_nNextFXStream + 1) % m_nSoundpoolStreams;
                }
            }
            break;

            case 1:     // MUSIC
            {
                if(m_MediaPlayer != null) {
                    m_MediaPlayer.seekTo(0);
                    m_MediaPlayer.start();
                    nRet = 1;
                }
            }
            break;
        }
        
        return nRet;
    }
    
    /**
     * Type 0 takes a stream id as returned by PlaySound and needs an existing pool.
     */
    public void StopSound(int nSoundID, int nType) {
        switch(nType) {
            case 0:     // FX
            {   
                m_SoundPool.stop(nSoundID);
            }
            break;

            case 1:     // MUSIC
            {
                if(m_MediaPlayer != null) {
                    if(m_MediaPlayer.isPlaying() == true) {
                        m_MediaPlayer.stop();

                        try {
                            // A stopped MediaPlayer must be prepared again before start, so a
                            // later PlaySound can restart it.
                            m_MediaPlayer.prepare();
                        } catch (IllegalStateException | IOException e) {
                            Log.e("JAVADEBUG", "Error while preparing music source.");
                        }
                    }
                }
            }
            break;
        }
    }
    
    /**
     * Stops the latest stream ids that PlaySound got from the pool.
     */
    public void StopAllFX() {
        if(m_SoundPool != null) {
            // Unwritten slots hold 0, and streams already pushed out of the ring are not stopped.
            for(int nStream=0; nStream<m_nSoundpoolStreams; nStream++)
                m_SoundPool.stop(m_nFXStreams[nStream]);
        }
    }
    
    /**
     * Type 0 takes a sample id from LoadSound and needs an existing pool; type 1 discards the
     * music player so a new track can be loaded.
     */
    public void FreeSound(int nSoundID, int nType) {
        switch(nType) {
            case 0:     // FX
            {   
                m_SoundPool.unload(nSoundID);
            }
            break;

            case 1:     // MUSIC
            {
                if(m_MediaPlayer != null) {
                    m_MediaPlayer.release();
                    m_MediaPlayer = null;
                }
            }
            break;
        }
    }
    
    /**
     * Leaves m_SoundPool null, so the next effect LoadSound builds a fresh pool.
     */
    public void UnloadSoundpool() {
        if(m_SoundPool != null) {
            m_SoundPool.release();
            m_SoundPool = null;
        }
    }
    
    /**
     * Returns the installed package file path from ApplicationInfo.sourceDir and caches it in
     * m_strAPKPath; a failed package lookup ends in a RuntimeException.
     */
    public String GetAPKPath() {
        PackageManager	packMgmr	= m_context.getPackageManager();
        ApplicationInfo	applicationInfo;
        try {
            applicationInfo = packMgmr.getApplicationInfo(getClass().getPackage().getName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }

        m_strAPKPath = applicationInfo.sourceDir;
        return m_strAPKPath;
    }
    
    /**
     * Both paths return the app's internal files directory.
     */
    public String GetSDCardPath() {
        return m_context.getFilesDir().toString();
    }
    
    public String GetAppPath() {
        return m_context.getFilesDir().toString();
    }
    
    /**
     * m_context is the Main activity, so starting the view intent needs no new-task flag.
     */
    public void LaunchBrowser(String url) {
        Uri uriUrl = Uri.parse(url);

        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);

        m_context.startActivity(launchBrowser);
    }

    /**
     * Called on the UI thread; a new GEPress per event keeps queued entries independent until the
     * GL thread replays them.
     */
    public void OnInput(int nCmd, int nButton, float fX, float fY) {
        GEPress gePress = new GEPress();
        
        gePress.Set(nCmd, nButton, fX, fY);
        
        synchronized(m_PressPool) {
            m_PressPool.add(gePress);
        }
    }
    
    // This is a bit of a hack as it relies on static member of 'Main Activity'
    public void OpenMarket() {
        // Goes through the static Main.App, which Main sets in its onCreate.
        Main.App.ViewMarket();
    }
        
    /**
     * Drops presses queued but not yet replayed by onDrawFrame.
     */
    public void FlushInput() {
        synchronized(m_PressPool) {
            m_PressPool.clear();    
        }
    }

    /* A native method that is implemented by the 'Snooker' native library,
     * which is packaged with this application.
     */
    private native void nativeFirstTask(int taskId);
    /**
     * Bound from the Snooker library that Main loads in its static initializer.
     */
    private native void nativeInit();
    private native void nativeResize(int w, int h, int nFramebufferWidth, int nFramebufferHeight);
    private native void nativeRender();
    private native void nativeOnPressDown(int number, float x, float y);
    private native void nativeOnPressUp(int number, float x, float y);
    private native void nativeOnPressMove(int number, float x, float y);
    private native int  nativeOnBack();
    /**
     * Its result is saved by OnPause, where 0 stands for no task to restore.
     */
    private native int nativeGetCurrentTask();
}
