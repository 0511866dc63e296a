package com.jalvorix.masks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRSize;
import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRBlendInfo;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLProgram;
import com.jalvorix.superimpose.MainActivity;
import com.jalvorix.superimpose.iRAppData;
import com.jalvorix.jalvorix.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Brush that cuts only pixels close to the colour under the touch. The touch queue, state machine,
 * brush size maths and outline come from iRMaskBrush; this class replaces the dab program and the
 * dab drawing, and keeps the seed colour.
 */
public class iRMaskSmartBrush extends iRMaskBrush {
    public iRMaskSmartBrush() {
        super();
    }

    private iRImage mSeedPixels;
    private int mSeedPixelIndex;
    private PointF mSeedPoint;
    private iRGLProgram mColorMaskProgram;
    private boolean mLastModeUseInitialColor = false;

    iRGLImage mSourceGLImage;
    iRGLImage mBrushRadiusImage;

    private  int radiusMapLocation;
    private  int thresholdLocation;
    private  int thresholdInverseLocation;
    private  int seedPointLocation;
    private  int seedColorLocation;
    private  int aspectLocation;
    private  int outerRadiusLocation;
    private  int outerRadiusInverseLocation;

    /**
     * main() sets alpha to the larger of the radial falloff and the colour distance scaled by the
     * local threshold. Pixels near the seed colour at the centre get low alpha and are cut most;
     * pixels at or past the edge get 1 and stay unchanged. MAIN1 is not called; it holds a
     * per-channel maximum distance variant.
     */
    static String brushFragmentShader =
            " varying highp vec2 textureCoordinate;\n" +
                    " uniform sampler2D inputTexture;\n" +
                    " uniform sampler2D radiusMap;\n" +
                    " \n" +
                    " uniform highp vec2 seedPoint;\n" +
                    " uniform highp float threshold;\n" +
                    " uniform highp float thresholdInverse;\n" +
                    " uniform highp vec3 seedColor;\n" +
                    " uniform highp float aspect;\n" +
                    " uniform highp float outerRadius;\n" +
                    " uniform highp float outerRadiusInverse;\n" +
                    " \n" +
                    " highp float colorDistance(in highp vec3 color1, in highp vec3 color2)\n" +
                    " {\n" +
                    "     // Stage 1\n" +
                    "     highp float totalDiff = 0.0;\n" +

                    "     \n" +
                    "     highp float diff = color1.r - color2.r;\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     \n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = color1.g - color2.g;\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     \n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = color1.b - color2.b;\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     \n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     // Stage 2\n" +
                    "     diff = (color1.r - color1.g) - (color2.r - color2.g);\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = (color1.g - color1.b) - (color2.g - color2.b);\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     diff = (color1.b - color1.r) - (color2.b - color2.r);\n" +
                    "     if (diff < 0.0) {\n" +
                    "         diff = -diff;\n" +
                    "     }\n" +
                    "     totalDiff = max(totalDiff, diff);\n" +
                    "     \n" +
                    "     return totalDiff;\n" +
                    " }\n" +
                    " \n" +
                    " highp float getEllipseAlpha(highp vec2 point)\n" +
                    " {\n" +
                    "     \n" +
                    "     highp float dx = (point.x - seedPoint.x);// * aspect;\n" +
                    "     highp float dy = (point.y - seedPoint.y) / aspect;\n" +
                    "     \n" +
                    "     highp float dist = dx*dx + dy*dy;\n" +
                    "     \n" +
                    "     highp float alpha = 1.0;\n" +
                    "     \n" +
                    "     if (dist < outerRadius) {\n" +
                    "         alpha = dist * outerRadiusInverse;\n" +
                    "         alpha = sqrt(alpha);\n" +
                    "     }\n" +
                    "     \n" +
                    "     return alpha;\n" +
                    " }\n" +
                    " \n" +
                    " void MAIN1()\n" +
                    " {\n" +
                    "     highp vec4 imagePixel = texture2D(inputTexture, textureCoordinate);\n" +
                    "     \n" +
                    "     highp float radius = getEllipseAlpha(textureCoordinate.xy);\n" +
                    "     \n" +
                    "     highp float weight = texture2D(radiusMap, vec2(radius, 0.5)).r;\n" +
                    "     highp float mappedThreshold = mix(1.0, threshold, weight);\n" +
                    "     \n" +
                    "     highp float dist = colorDistance(seedColor.rgb, imagePixel.rgb);\n" +
                    "     dist = min(dist, mappedThreshold)/mappedThreshold;\n" +
                    "\n" +
                    "     dist = max(radius, dist);\n" +
                    "\n" +
                    "     gl_FragColor = vec4(imagePixel.rgb, dist);\n" +
                    " }\n" +
                    " \n" +
                    " void main()\n" +
                    " {\n" +
                    "     highp vec4 imagePixel = texture2D(inputTexture, textureCoordinate);\n" +
                    "     \n" +
                    "     highp float radius = getEllipseAlpha(textureCoordinate.xy);\n" +
                    "     \n" +
                    "     highp float weight = texture2D(radiusMap, vec2(radius, 0.5)).r;\n" +
                    "     highp float mappedThreshold = mix(1.0, threshold, weight);\n" +
                    "     \n" +
                    "     highp float dist = distance(seedColor.rgb, imagePixel.rgb);\n" +
                    "     dist = min(dist, mappedThreshold)/mappedThreshold;\n" +
                    "     \n" +
                    "     dist = max(radius, dist);\n" +
                    "     \n" +
                    "     gl_FragColor = vec4(imagePixel.rgb, dist);\n" +
                    " }\n" +
                    "\n";

    @Override
    protected void initBrushProgram()
    {
        mColorMaskProgram = new iRGLProgram(brushVertexShader,brushFragmentShader);
        mColorMaskProgram.addAttribute("position");
        mColorMaskProgram.addAttribute("inputTextureCoordinate");

        // If linking fails, the locations and images stay unset, and later dabs will use a program
        // that is not ready.
        if (!mColorMaskProgram.link())
        {
            iRUtility.notifyLinkFailed("SmartBrush");
            String progLog = mColorMaskProgram.programLog();
            Log.e("BrushMask", progLog);
            String vertLog = mColorMaskProgram.vertexShaderLog();
            Log.e("BrushMask", vertLog);
            String fragLog = mColorMaskProgram.fragmentShaderLog();
            Log.e("BrushMask", fragLog);
        }
        else
        {
            positionLocation = mColorMaskProgram.attributeIndex("position");
            textureCoordinateLocation = mColorMaskProgram.attributeIndex("inputTextureCoordinate");
            inputTextureLocation = mColorMaskProgram.uniformIndex("inputTexture");
            radiusMapLocation = mColorMaskProgram.uniformIndex("radiusMap");
            thresholdLocation = mColorMaskProgram.uniformIndex("threshold");
            thresholdInverseLocation = mColorMaskProgram.uniformIndex("thresholdInverse");
            seedPointLocation = mColorMaskProgram.uniformIndex("seedPoint");
            seedColorLocation = mColorMaskProgram.uniformIndex("seedColor");
            aspectLocation = mColorMaskProgram.uniformIndex("aspect");
            outerRadiusLocation = mColorMaskProgram.uniformIndex("outerRadius");
            outerRadiusInverseLocation = mColorMaskProgram.uniformIndex("outerRadiusInverse");

            // Attribute arrays are enabled once here and rely on no other code disabling them on
            // this context before the brush draws.
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(textureCoordinateLocation);



            // The source image and the seed pixels are taken from a copy of the
            // foreground cut down to 1024 on its longest side.
            iRSize smallSize = iRUtility.getMaxSizeForMaxDim(1024, iRAppData.getAppData().getForeground().getSize());
            mSourceGLImage = new iRGLImage(smallSize);
            mSourceGLImage.copyImage(iRAppData.getAppData().getForeground());

            iRSize size = iRUtility.getMaxSizeForMaxDim(1024, iRAppData.getAppData().getForeground().getSize());
            iRGLImage seedPixelImage = new iRGLImage(size);
            seedPixelImage.copyImage(iRAppData.getAppData().getForeground());
            mSeedPixels = seedPixelImage.getPixelRepresentation();
            seedPixelImage.close();

            createBrushMap();

            mSeedPoint = new PointF();

        }

    }


    /**
     * The red channel of this map, sampled at the normalised radius, sets how far the threshold is
     * applied: 1 uses the full threshold and 0 gives threshold 1. In initial-colour mode the map
     * is filled with 1, so the threshold is the same across the whole dab.
     */
    private void createBrushMap()
    {
        // Create the brush radius map from an image resource.
        Bitmap mapBmp = BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), R.drawable.brush_map);
        // A map made for the previous mode is released before it is replaced.
        if (mBrushRadiusImage != null) mBrushRadiusImage.close();
        mBrushRadiusImage = new iRGLImage(mapBmp);
        mapBmp.recycle();

        // If useInitialColor, fill the map accordingly.
        if(iRAppData.getAppData().maskSmartBrushUseInitalColor)
        {
            mBrushRadiusImage.fillWithColorRed(1,1,1,1);
        }
    }

    @Override
    protected void processTouchesBegan(Point aTouchPoint) {
        // Find the seed pixel-index once
        mSeedPixelIndex = mSeedPixels.getPixelIndex((int) (aTouchPoint.x * mSeedPixels.getSize().width / mRenderTarget.getTargetImage().getSize().width), (int) (aTouchPoint.y * mSeedPixels.getSize().height / mRenderTarget.getTargetImage().getSize().height));
        super.processTouchesBegan(aTouchPoint);
    }

    @Override
    protected void processTouchesMoved(Point aTouchPoint) {
        // Reset the seed pixel if we aren't dealing with the
        // "use initial color" mode
        if(!iRAppData.getAppData().maskSmartBrushUseInitalColor) {
            mSeedPixelIndex = mSeedPixels.getPixelIndex((int) (aTouchPoint.x * mSeedPixels.getSize().width / mRenderTarget.getTargetImage().getSize().width), (int) (aTouchPoint.y * mSeedPixels.getSize().height / mRenderTarget.getTargetImage().getSize().height));
        }
        super.processTouchesMoved(aTouchPoint);
    }

    /**
     * Stamps one smart-brush dab into the mask render target, centred on fromPoint; toPoint is not
     * used, so only the last touch point affects the stroke. The previous framebuffer binding is
     * restored before returning.
     */
    @Override
    protected void drawBrushFrom(Point fromPoint, Point toPoint) {

        // Recreate the brush map when the "use initial color" mode has changed
        if(mLastModeUseInitialColor != iRAppData.getAppData().maskSmartBrushUseInitalColor)
        {
            mLastModeUseInitialColor	 = iRAppData.getAppData().maskSmartBrushUseInitalColor;
           createBrushMap();
        }

        // These are the full texture coordinates that we will eventually
        // use for the textured box
        float textCoords[] =	{
                                     0.0f, 0.0f,			// (0, 0)
                                     1.0f, 0.0f,			// (1, 0)
                                     0.0f, 1.0f,			// (0, 1)
                                     1.0f, 1.0f };			// (1, 1)


        // Full vertex coordinates, overwritten below from the brush rect
        float vertexCoords[] =	{
                                     -1.0f, -1.0f,							// (0, 0)
                                     1.0f, -1.0f,							// (1, 0)
                                     -1.0f, 1.0f,							// (0, 1)
                                     1.0f, 1.0f};							//	(1, 1)


        // Next, we need to compute the rectangle that defines the brush location.
        //   For now, only the last touch point is used.
        RectF brushRect = new RectF(fromPoint.x - mPointSize / 2, fromPoint.y - mPointSize / 2,
                fromPoint.x + mPointSize / 2, fromPoint.y + mPointSize / 2);


        //
        // We need to convert this rect into the following components:
        //
        //	1) Vertex Data (where in GL window space should this rect go?)
        //	2) Texture Coordinates (what region of the texture should this rect use?)
        //


        //
        // Compute proper vertexCoords and textureCoords
        //
        //  We must take the brushRect in "full image coordinates" and
        //	convert it into "draw rect coordinates"
        //
        brushRect.left /= mRenderTarget.getTargetImage().getSize().width;
        brushRect.top /= mRenderTarget.getTargetImage().getSize().height;
        brushRect.right /= mRenderTarget.getTargetImage().getSize().width;
        brushRect.bottom /= mRenderTarget.getTargetImage().getSize().height;

        // The same normalised rect gives both the clip-space quad and the matching texture region,
        // so each output pixel samples the source at the same place.
        convertImageVertices(vertexCoords, brushRect, mRenderTarget.getTargetImage().getSize());
        convertTextureVertices(textCoords, brushRect, mRenderTarget.getTargetImage().getSize());

        mSeedPoint.x = (fromPoint.x / mRenderTarget.getTargetImage().getSize().width);
        mSeedPoint.y = (fromPoint.y / mRenderTarget.getTargetImage().getSize().height);

        // Brush diameter as a fraction of the target width; the shader's radius falloff works in
        // these texture units.
        float radius = mPointSize / mRenderTarget.getTargetImage().getSize().width;

        // Here, we need to orient around the smaller dimension of
        // the ellipse, which will be defined in the image's coordinate space.
        float aspect = mRenderTarget.getTargetImage().getSize().width  / mRenderTarget.getTargetImage().getSize().height ;

        if(!iRAppData.getAppData().mViewModeForeground)
        {
            // Computing the aspect ratio depends on whether or not the foreground
            // image was cropped to fill the aspect of the background.
            iRBlendInfo fullblendInfo = iRAppData.getAppData().getBlendInfo();
            iRSize backgroundSize = iRAppData.getAppData().getBackground().getSize();
            iRSize foregroundDrawSize = new iRSize(backgroundSize.width *  fullblendInfo.getScale().x,backgroundSize.height *  fullblendInfo.getScale().y);

            // The image is considered "cropped to fill" if it fills the background when it should have become
            // squished, i.e. when it was too wide to fit in the axis-aligned bounding box
            float cropAspectScale = aspect / (foregroundDrawSize.width / foregroundDrawSize.height);

            if(cropAspectScale < 1)
            {
                // In the case of a crop, the radius is scaled by the crop factor
                radius *= cropAspectScale;
            }
            aspect /= cropAspectScale;
        }

        // Now we should grab the SEED pixel so that we can compute the
        // seed color. We will grab this pixel outside of the shader.
        byte[] pixels = mSeedPixels.getByteBuffer();
        // Bytes are signed in Java, so the mask turns them into 0..255 before they become the seed
        // colour. The index points at the red byte, followed by green and blue.
        int rValue = pixels[mSeedPixelIndex] & 0xFF;
        int gValue = pixels[mSeedPixelIndex + 1] & 0xFF;
        int bValue = pixels[mSeedPixelIndex + 2] & 0xFF;

        // store the currently bound framebuffer since we're about to reassign it.
        int[] currentFBO = new int[1];
        // Saved so the framebuffer that was bound before this draw is bound again at the end,
        // whatever the caller had set up.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0);

        //
        // Now render the Brush into the Render Target
        //

        mColorMaskProgram.use();

        // Attach the correct frame buffer (and size)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRenderTarget.getFBO());
        GLES20.glViewport(0, 0, (int) mRenderTarget.getTargetImage().getSize().width, (int) mRenderTarget.getTargetImage().getSize().height);

        // Bind the source and radius-map textures.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSourceGLImage.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBrushRadiusImage.getTextureID());
        GLES20.glUniform1i(radiusMapLocation, 3);



        // The stored threshold is on a 0..255 scale. In initial-colour mode it is doubled and
        // capped at 1: 64 becomes 0.251, then 0.502.
        float threshold = iRAppData.getAppData().maskSmartBrushThreshold / 255f;

        if(iRAppData.getAppData().maskSmartBrushUseInitalColor) {
            threshold = Math.min(2*threshold, 1);
        }

        GLES20.glUniform1f(thresholdLocation, threshold);
        // A threshold of zero would make the inverse infinite. The shader's main() divides by
        // mappedThreshold instead and does not read this value.
        GLES20.glUniform1f(thresholdInverseLocation, 1/threshold);

        GLES20.glUniform2f(seedPointLocation, mSeedPoint.x, mSeedPoint.y);
        GLES20.glUniform3f(seedColorLocation, rValue / 255.0f, gValue / 255.0f, bValue / 255.0f);
        GLES20.glUniform1f(aspectLocation, aspect);
        // Squared half-radius in texture units, which the shader compares with a squared distance.
        // Example: radius 0.1 gives outerRadius 0.0025; a pixel 0.025 away has squared distance
        // 0.000625 and gets sqrt(0.25) = 0.5.
        float outerRadius = radius * radius * 0.25f;
        GLES20.glUniform1f(outerRadiusLocation, outerRadius);
        // A brush size of zero would make this infinite; mPointSize is always at least the
        // on-screen size plus 5 pixels, converted to image pixels.
        GLES20.glUniform1f(outerRadiusInverseLocation, 1 / outerRadius);

        FloatBuffer gvTxVertices = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        gvTxVertices.put(vertexCoords).position(0);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, gvTxVertices);

        FloatBuffer gvTxTexture = ByteBuffer.allocateDirect(textCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        gvTxTexture.put(textCoords).position(0);

        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, gvTxTexture);

        if (true)
        {
            // Enable blending for the brush
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);

            // With only alpha writes enabled, this blend makes the new mask alpha equal the old
            // mask alpha times the shader's alpha (source factor ZERO, destination factor
            // SRC_ALPHA via SRC_COLOR's alpha). Shader alpha 1 leaves the mask unchanged, so
            // repeated dabs only ever lower alpha and never restore it.
            GLES20.glBlendFuncSeparate(GLES20.GL_ONE,
                    GLES20.GL_SRC_COLOR, GLES20.GL_ZERO,
                    GLES20.GL_SRC_COLOR);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // We only need to update the alpha value, so only enable the color
        // mask for alpha values (and disable if after drawing)
        GLES20.glColorMask(false, false, false, true);

        // The TRIANGLE_STRIP default ordering gives us what happens to
        // be a "z shape" ordering. Tricky.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glColorMask(true, true, true, true);
        GLES20.glDisable(GLES20.GL_BLEND);

         // Unbind the source texture after the brush draw is done
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);


        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);


        return;
    }


    /**
     * The smart brush settings have no magnifier option, so this brush shows none.
     */
    @Override
    protected void showMagnifier(boolean show) {
    }
}
