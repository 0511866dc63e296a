/*
 * Renders a texture into a target while warping it through a quadrilateral. The eight floats of
 * mesh are four corner points, interpolated into a 20 by 20 grid of cells whose corners become
 * vertex positions, while the texture coordinates tile the unit square evenly. The constructor
 * links the shader program and looks up its locations, so it needs a current GL context.
 * transformMeshOf saves the bound framebuffer, clears and draws into the output target, then
 * restores that binding. The two vertex buffers are static, so every instance shares them.
 */
package com.jalvorix.shadow;

import android.opengl.GLES20;
import android.util.Log;

import com.jalvorix.generic.iRUtility;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLProgram;
import com.jalvorix.gpuutil.iRGLRenderTarget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class iRGLMeshTransformer {

    /**
     * Positions pass through unchanged, so the mesh values are clip-space coordinates. Texture
     * coordinates are pulled toward 0.5 by scale; with scale 0.99 the range 0 to 1 becomes 0.005
     * to 0.995.
     */
    static final String kMeshTransformVertexShaderString = "" +
            "attribute vec4 position;" +
            "attribute vec4 inputTextureCoordinate;" +
            "uniform vec2 scale;" +
            "varying vec2 textureCoordinate;" +
            "void main()" +
            "{" +
            "   gl_Position = position;" +
            "   vec2 coord = inputTextureCoordinate.xy;" +
            "   coord = (coord - 0.5) * scale + vec2(0.5);" +
            "   textureCoordinate = coord;" +
            "}";

    static final String kMeshTransformFragmentShaderString = "" +
            "varying highp vec2 textureCoordinate;" +
            "uniform sampler2D inputTexture;" +
            "void main()" +
            "{" +
            "   highp vec4 pixel = texture2D(inputTexture, textureCoordinate);" +
            "   gl_FragColor = pixel;" +
            "}";

    /**
     * The locations below are set only when linking succeeds; otherwise they keep their default of
     * 0.
     */
    private iRGLProgram meshTxProgram;
    private int positionLocation;
    private int inputTextureCoordinateLocation;
    private int inputTextureLocation;
    private int scaleLocation;

    /**
     * Four 2D points, 8 floats, per cell for kTileCount squared cells: 20 × 20 × 8 = 3200 floats
     * each.
     */
    private float imageVertices[];
    private float textureCoords[];

    /**
     * Allocated on the first draw of any instance, sized from that instance's arrays; every
     * instance uses the same kTileCount, so the sizes agree.
     */
    private static FloatBuffer mPositionVertices = null;
    private static FloatBuffer mTextureVertices = null;

    static final int kTileCount = 20;
    /**
     * Texture coordinates do not depend on mesh, so each instance fills them only once.
     */
    boolean textureInited;


    public iRGLMeshTransformer() {
        imageVertices = new float[kTileCount * kTileCount * 8];
        textureCoords = new float[kTileCount * kTileCount * 8];

        meshTxProgram = new iRGLProgram(kMeshTransformVertexShaderString, kMeshTransformFragmentShaderString);
        meshTxProgram.addAttribute("position");
        meshTxProgram.addAttribute("inputTextureCoordinate");

        // On failure the program, vertex shader and fragment shader logs are each written to the
        // error log.
        if (!meshTxProgram.link())
        {
            iRUtility.notifyLinkFailed("MeshTransformer");
            String progLog = meshTxProgram.programLog();
            Log.e("iRGLMeshTransformer",progLog);
            progLog = meshTxProgram.vertexShaderLog();
            Log.e("iRGLMeshTransformer",progLog);
            progLog = meshTxProgram.fragmentShaderLog();
            Log.e("iRGLMeshTransformer",progLog);
        } else {
            positionLocation = meshTxProgram.attributeIndex("position");
            inputTextureCoordinateLocation = meshTxProgram.attributeIndex("inputTextureCoordinate");
            inputTextureLocation = meshTxProgram.uniformIndex("inputTexture");
            scaleLocation = meshTxProgram.uniformIndex("scale");

            // Enabling the attribute arrays changes state of the current context, not of the
            // program object.
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(inputTextureCoordinateLocation);
        }
    }


    public void transformMeshOf(iRGLImage inputImage, float[] mesh, iRGLRenderTarget outputTarget) {
        int[] currentFBO = new int[1];
        // Saved so the caller's framebuffer binding can be restored after drawing.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, currentFBO, 0);

        if(!textureInited) {
            int iIndex = 0;
            float boxWidth = 1.0f / kTileCount;
            float boxHeight = 1.0f / kTileCount;

            // Each cell's corners go in the order (x, y), (x+w, y), (x, y+h), (x+w, y+h); cell
            // i=1, j=2 spans x 0.1 to 0.15 and y 0.05 to 0.1.
            for (int i = 0; i < kTileCount; i++) {
                for (int j = 0; j < kTileCount; j++) {
                    float x = boxWidth * j;
                    float y = boxHeight * i;
                    float x1 = x;
                    float y1 = y;
                    float x2 = x + boxWidth;
                    float y2 = y;
                    float x3 = x;
                    float y3 = y + boxHeight;
                    float x4 = x + boxWidth;
                    float y4 = y + boxHeight;

                    textureCoords[iIndex++] = x1;
                    textureCoords[iIndex++] = y1;
                    textureCoords[iIndex++] = x2;
                    textureCoords[iIndex++] = y2;
                    textureCoords[iIndex++] = x3;
                    textureCoords[iIndex++] = y3;
                    textureCoords[iIndex++] = x4;
                    textureCoords[iIndex++] = y4;
                }
            }
            textureInited = true;
        }

        int iIndex = 0;

        // mesh is read as P0=(0,1), P1=(2,3), P2=(4,5), P3=(6,7), where texture corners (0,0),
        // (1,0), (0,1), (1,1) land. Rows step along P0→P2 and P1→P3. For mesh {-1,-1, 1,-1, -1,1,
        // 1,1}, deltaY and deltaY1 are 0.1 and both X steps are 0, giving an undistorted
        // full-viewport grid.
        float deltaX = (mesh[4] - mesh[0]) / kTileCount;
        float deltaY = (mesh[5] - mesh[1]) / kTileCount;

        float deltaX1 = (mesh[6] - mesh[2]) / kTileCount;
        float deltaY1 = (mesh[7] - mesh[3]) / kTileCount;

        for(int i = 0; i < kTileCount; i++){

            float x = mesh[0] + i*deltaX;
            float y = mesh[1] + i*deltaY;
            float x1 = mesh[2] + i*deltaX1;
            float y1 = mesh[3] + i*deltaY1;

            float xN = mesh[0] + (i+1)*deltaX;
            float yN = mesh[1] + (i+1)*deltaY;
            float x1N = mesh[2] + (i+1)*deltaX1;
            float y1N = mesh[3] + (i+1)*deltaY1;

            // dx/dy step along the current row edge and dxN/dyN along the next one, so each cell
            // is a general quad between two interpolated edges. For the identity mesh, row 0 has
            // dx = 2/20 = 0.1, so cell 0 spans x from -1 to -0.9.
            float dx = (x1 - x) / kTileCount;
            float dy = (y1 - y) / kTileCount;

            float dxN = (x1N - xN) / kTileCount;
            float dyN = (y1N - yN) / kTileCount;

            for(int j = 0; j < kTileCount; j++){
                float x2 = x + j*dx;
                float y2 = y + j*dy;
                float x3 = x + (j+1)*dx;
                float y3 = y + (j+1)*dy;

                float x4 = xN + j*dxN;
                float y4 = yN + j*dyN;
                float x5 = xN + (j+1)*dxN;
                float y5 = yN + (j+1)*dyN;

                // Same corner order as the texture coordinates, so each vertex pairs with the
                // texture point at the same index.
                imageVertices[iIndex++] = x2;
                imageVertices[iIndex++] = y2;
                imageVertices[iIndex++] = x3;
                imageVertices[iIndex++] = y3;
                imageVertices[iIndex++] = x4;
                imageVertices[iIndex++] = y4;
                imageVertices[iIndex++] = x5;
                imageVertices[iIndex++] = y5;
            }
        }

        GLES20.glViewport(0, 0, (int) outputTarget.getTargetImage().getSize().width, (int) outputTarget.getTargetImage().getSize().height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputTarget.getFBO());

        meshTxProgram.use();

        // Texture unit 2 is used for the input; the sampler uniform is set to the same unit
        // number.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputImage.getTextureID());
        GLES20.glUniform1i(inputTextureLocation, 2);

        // Scale is 1 minus one output pixel in each axis; for an output 200 wide this is 0.995.
        GLES20.glUniform2f(scaleLocation, 1-1.0f/outputTarget.getTargetImage().getSize().width, 1-1.0f/outputTarget.getTargetImage().getSize().height);

        // Both buffers are allocated together, so testing one covers both.
        if (mTextureVertices == null) {
            mPositionVertices = ByteBuffer.allocateDirect(imageVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mTextureVertices = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        // put advances the buffer position, so it is rewound to 0 before glVertexAttribPointer
        // reads from it; the next put then overwrites from the start.
        mPositionVertices.put(imageVertices).position(0);
        mTextureVertices.put(textureCoords).position(0);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, mPositionVertices);
        GLES20.glVertexAttribPointer(inputTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, mTextureVertices);

        // With blending off, the drawn cells overwrite the clear colour. Pixels outside the quad
        // keep grey with zero alpha.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // One triangle strip over imageVertices.length / 2 = 1600 vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, imageVertices.length/2);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Restores the framebuffer that was bound on entry.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFBO[0]);
    }

}
