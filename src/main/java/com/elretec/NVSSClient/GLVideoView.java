/*
 * Shows a stream of raw RGB frames on an OpenGL surface that is its own renderer. inputData stores
 * each frame and its size under the view's lock and asks for a render. onDrawFrame runs on the GL
 * thread, takes the same lock and hands the frame to Texture2D. Texture2D uploads the frame as a
 * texture and draws one quad, centred vertically by getY. While setStopPlay is on, which is the
 * start state, each draw clears the surface and drops the frame; captureImage saves the stored
 * frame as a PNG.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoView extends GLSurfaceView implements GLSurfaceView.Renderer {
	
	private Float drawY = null;
	private boolean stopPlay = true;
	private byte[] bytes;
	private int length;
	private int width;
	private int height;
	private int surfaceWidth;
	private int surfaceHeight;
	private Texture2D texture;
	/**
	 * Set by onSurfaceChanged and by inputData on a size change; getY clears it after recomputing.
	 */
	private boolean surfaceChanged;
	
	public GLVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setZOrderOnTop(true);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Asks for RGBA at eight bits each and a 16-bit depth buffer, and GLSurfaceView requires
		// this before setRenderer; with the translucent format, clearing with zero alpha leaves
		// the surface see-through.
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.setRenderer(this);
	}
	
	public GLVideoView(Context context) {
		super(context);
		this.setZOrderOnTop(true);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.texture = new Texture2D();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glClearColor(0f, 0f, 0f, 0f);
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		// The viewport is twice the surface and shifted one surface size down and left, so
		// coordinates 0 to 1 cover exactly the visible surface, which is the range Texture2D lays
		// its quad in.
		gl.glViewport(-width, -height, width * 2, height * 2);
		this.surfaceChanged = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Shares the lock with inputData and captureImage, so the frame array and its size are
		// read as one set.
		synchronized (this) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			// The clear above has already run, so a stopped view shows only the zero-alpha colour.
			if(stopPlay){
				gl.glClearColor(0f, 0f, 0f, 0f);
				this.bytes = null;
				this.width = this.height = 0;
				return;
			}
			// Skipping zero sizes also keeps getY from dividing by a zero width.
			if (this.bytes != null && width * height != 0) {
				texture.draw(gl, 0, getY(), this.bytes, this.width, this.height);
			}
		}
	}
	
	@Override
	public float getY(){
		// Cached until the surface or the frame size changes.
		if (drawY == null || surfaceChanged) {
			surfaceChanged = false;
			// h is the frame height scaled to the surface width. Example: a 1080x1920 surface and
			// a 640x480 frame give h = 810, so the offset is (1920 - 810) / 2 / 1920 = 0.2890625
			// and the quad spans 0.289 to 0.711 of the height.
			float h = (float) (surfaceWidth * height) / width;
			if (h > surfaceHeight) {
				// A frame taller than the surface at full width is stretched from 0 to 1 rather
				// than cropped.
				drawY = 0F;
			} else {
				drawY = (surfaceHeight - h) / 2 / surfaceHeight;
			}
		}
		return drawY;
	}
	
	public void setStopPlay(boolean stopPlay){
		this.stopPlay = stopPlay;
		this.requestRender();
	}
	
	public void captureImage(String filename){
		synchronized (this) {
			// Holding the lock keeps the frame from being swapped while BMPImage.getByte reads it.
			byte[] bytes = BMPImage.getByte(this.bytes, this.length, this.width, this.height);
			Bitmap bitmap = null;
			try {
				// If decoding runs out of memory, bitmap stays null and captureBitmap writes
				// nothing.
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			this.captureBitmap(filename, bitmap);
		}
    }
    
	public void inputData(byte[] bytes, int length, int width, int height) {
		// The same lock as onDrawFrame, so a draw never pairs a new frame with an old size.
		synchronized (this) {
			// A new frame size needs a new vertical offset.
			if (width != this.width || height != this.height) this.surfaceChanged = true;
			this.bytes = bytes;
			this.width = width;
			this.height = height;
			this.length = length;
		}
		this.requestRender();
	}
	
    /**
     * Returns false only when the bitmap is null or the file cannot be opened; failures in
     * flushing, closing or inserting into the media store are printed and still give true.
     */
    private boolean captureBitmap(String filename, Bitmap bitmap) {
    	boolean result = false;
    	Calendar calendar = Calendar.getInstance();
    	// The prefix is followed by a four-digit year and two-digit month, day, hour, minute and
    	// second; Calendar months count from zero, hence the +1. Two captures in one second share
    	// a name.
    	String name = filename + String.format("%04d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)) + ".png";
    	if(bitmap != null)
    	{
    		File file = new File(this.getContext().getFilesDir(), name);
    		FileOutputStream output = null;
    		try {
				output = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    		if(output != null){
    			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    			try {
					output.flush();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			try {
					MediaStore.Images.Media.insertImage(this.getContext().getContentResolver(), file.getAbsolutePath(), name, null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
    			this.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));//刷新相册库
    			result = true;
    		}
    	}
    	return result;
    }
    
    /**
     * Each public draw replaces the texture image with the given bitmap or bytes before drawing.
     */
    protected class Texture2D {
        private int mPow2Height;
        private int mPow2Width;
		private float maxU = 1.0f;
        private float maxV = 1.0f;
        private Bitmap mBitmap = null;
        private int mWidth;
        private int mHeight;
        private boolean isBmp;
        private ByteBuffer mByteBuffer;
        private int textureId = 0;

        public Texture2D() {
        }

        public Texture2D(Bitmap bmp) {
            makeBmp(bmp);
        }

        public void delete(GL10 gl) {
            if (textureId != 0) {
                gl.glDeleteTextures(1, new int[] { textureId }, 0);
                textureId = 0;
            }
            if (mBitmap != null) {
                if (!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = null;
            }
        }

        public void bind(GL10 gl) {
            // The texture name is made once and reused, so each frame re-uploads into the same
            // texture.
            if (textureId == 0) {
                int[] textures = new int[1];
                gl.glGenTextures(1, textures, 0);
                textureId = textures[0];
            }

            // 1.绑定
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

            // 2.设置参数
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

            // 3.加载
            if(isBmp){
            	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
                mBitmap.recycle();
                mBitmap = null;
            }else{
            	// The array is read as packed RGB, three bytes per pixel, at the frame's own size
            	// with no power-of-two padding; the buffer is dropped after upload.
            	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 
            			mWidth, mHeight, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, mByteBuffer);
            	mByteBuffer.clear();
            	mByteBuffer = null;
            }
        }

        private void draw(GL10 gl, float x, float y) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

            bind(gl);

            // Triangle-strip order: lower-left, lower-right, upper-left, upper-right, spanning
            // full width and from y to 1 - y.
            float[] vertices = { x, y, x + 1, y, x, 1 - y, x + 1, 1 - y };
            FloatBuffer vertexBuffer = floatToBuffer(vertices);

            float x0 = 0, y0 = 0, x1 = 1, y1 = 1;
            // Texture row t = 0, the first row of the data, maps to the lower edge, so the first
            // row shows at the bottom.
            FloatBuffer coordBuffer = floatToBuffer(new float[] { x0, y0, x1, y0, x0, y1, x1, y1 });

            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordBuffer);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        public void draw(GL10 gl, float x, float y, Bitmap bmp) {
        	isBmp = true;
            makeBmp(bmp);
            draw(gl, x, y);
        }
        
        public void draw(GL10 gl, float x, float y, byte[] bytes, int width, int height){
        	isBmp = false;
            makePix(width, height, bytes);
            draw(gl, x, y);
        }
        
        private void makeBmp(Bitmap bmp) {
            mWidth = bmp.getWidth();
            mHeight = bmp.getHeight();
            initSize();
            Bitmap bitmap = Bitmap.createBitmap(mPow2Width, mPow2Height,
                    bmp.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bitmap);
            c.drawBitmap(bmp, 0, 0, null);
            mBitmap = bitmap;
        }
        
        private void makePix(int width, int height, byte[] bytes){
        	this.mWidth = width;
        	this.mHeight = height;
        	this.mByteBuffer = ByteBuffer.wrap(bytes, 0, bytes.length);
        }

        private void initSize() {
            mPow2Height = pow2(mHeight);
            mPow2Width = pow2(mWidth);
            maxU = (float) mWidth / mPow2Width;
            maxV = (float) mHeight / mPow2Height;
        }
    }

    /**
     * Smallest power of two not below size; sizes of one or less give 1.
     */
    public int pow2(int size) {
        // small是2的指数
        int small = (int) (Math.log(size) / Math.log(2));
        // 取不小于size的最小的2的幂，比如：
        // 如果size为120，small为6，small2为64，返回128；
        // 如果size=128，small为7，small2为128，返回128。
        int small2 = 1 << small;
        // big also covers a quotient that rounds just below a whole exponent: small2 is then half
        // of size and big equals it.
        int big = small2 << 1;
        if (small2 >= size) {
            return small2;
        } else {
            return big;
        }
    }
    
    public FloatBuffer floatToBuffer(float[] a) {
        // Four bytes per float, direct and in native order, the form GL client arrays need.
        ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(a);
        fb.position(0);
        return fb;
    }
    
    public ByteBuffer byteToBuffer(byte[] bytes) {
    	return ByteBuffer.wrap(bytes);
    }
}
