/*
 * One queued input event holding press type, button and x/y, built by GERenderer.OnInput and read
 * on the GL thread in onDrawFrame. GetPressCoords hands out the internal two-element array itself.
 */
package uk.co.fensavan.Snooker;

class GEPress
{
    public void Set(int nPressType, int nButton, float fX, float fY) {
        m_fPressCoords[0]	= fX;
        m_fPressCoords[1]	= fY;
        m_nButton			= nButton;
        m_nPressType		= nPressType;
    }

    public int GetPressType() {
        return m_nPressType;
    }

    public float[] GetPressCoords() {
        return m_fPressCoords;	
    }

    public int GetButton() {
        return m_nButton;
    }
    
    private int m_nButton;
    private int	m_nPressType;
    private float m_fPressCoords[] = new float[2];
}
