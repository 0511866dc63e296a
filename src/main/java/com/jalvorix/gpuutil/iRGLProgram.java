/*
 * Wraps one GL shader program: the constructor compiles a vertex and a fragment shader and
 * attaches them, addAttribute fixes attribute locations, and link() links and then deletes the
 * shader objects. Because finalize runs off the GL thread, it only records the program and shader
 * handles, with the id of the creating thread, in static lists. deleteObjects, called on a thread
 * with a current context, issues the actual deletes.
 */
package com.jalvorix.gpuutil;

import android.opengl.GLES20;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

public class iRGLProgram {

    private int _program;

    private int _vertShader;
    private int _fragShader;

    private ArrayList<String> _attributes;

    /**
     * Shared by all instances and guarded by synchronizing on each list; each entry pairs a GL
     * handle with the id of the thread that created it.
     */
    private static ArrayList<Pair<Integer, Long>> mPrograms = new ArrayList<>();
    private static ArrayList<Pair<Integer, Long>> mVShaders = new ArrayList<>();
    private static ArrayList<Pair<Integer, Long>> mFShaders = new ArrayList<>();

    /**
     * Id of the constructing thread, which deleteObjects compares with its own thread before
     * deleting.
     */
    private Long    mThreadID = Thread.currentThread().getId();

    /**
     * Any failure returns with _program still 0 and the shaders made so far deleted, so link()
     * then reports failure.
     */
    public iRGLProgram(String vertexShaderStr, String fragmentShaderStr) {
        _attributes = new ArrayList<>();

        _vertShader = compileShader(vertexShaderStr, GLES20.GL_VERTEX_SHADER);

        if (_vertShader == 0) {
            return;
        }

        _fragShader = compileShader(fragmentShaderStr, GLES20.GL_FRAGMENT_SHADER);

        if (_fragShader == 0) {
            GLES20.glDeleteShader(_vertShader);
            _vertShader = 0;
            return;
        }

        _program = GLES20.glCreateProgram();

        if (_program == 0) {
            GLES20.glDeleteShader(_vertShader);
            GLES20.glDeleteShader(_fragShader);
            _vertShader = 0;
            _fragShader = 0;
            return;
        }

        GLES20.glAttachShader(_program, _vertShader);
        GLES20.glAttachShader(_program, _fragShader);
    }

    /**
     * Duplicate names are ignored; a new name is bound to its list index, so the first attribute
     * added gets location 0, and the binding only counts if made before link().
     */
    public void addAttribute(String attribute) {
        if (!_attributes.contains(attribute)) {
            _attributes.add(attribute);

            GLES20.glBindAttribLocation(_program, _attributes.indexOf(attribute), attribute);
        }
    }

    /**
     * ArrayList.indexOf gives -1 for a name that was never added.
     */
    public int attributeIndex(String attribute) {
        return _attributes.indexOf(attribute);
    }

    /**
     * glGetUniformLocation gives -1 for a name not in the linked program, including uniforms the
     * compiler dropped as unused, and GL ignores uniform calls at -1.
     */
    public int uniformIndex(String uniform) {
        return GLES20.glGetUniformLocation(_program, uniform);
    }

    /**
     * On failure the shaders are kept so their logs can still be read; on success they are
     * deleted, which GL defers while they stay attached, and their handles are set to 0.
     */
    public boolean link() {
        int[] status = new int[1];

        GLES20.glLinkProgram(_program);

        GLES20.glGetProgramiv(_program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            return false;
        }

        if (_vertShader != 0) {
            GLES20.glDeleteShader(_vertShader);
            _vertShader = 0;
        }

        if (_fragShader != 0) {
            GLES20.glDeleteShader(_fragShader);
            _fragShader = 0;
        }

        return true;
    }

    public void use() {
        GLES20.glUseProgram(_program);
    }

    /**
     * After a successful link the handle is 0, so this log is only useful after a failed link.
     */
    public String vertexShaderLog() {
        return GLES20.glGetShaderInfoLog(_vertShader);
    }

    public String fragmentShaderLog() {
        return GLES20.glGetShaderInfoLog(_fragShader);
    }

    public String programLog() {
        return GLES20.glGetProgramInfoLog(_program);
    }

    public void validate() {

    }

    /**
     * Returns the handle of a compiled shader, or 0 when creation or compilation fails.
     */
    private int compileShader(String shaderString, int shaderType) {
        int shaderHandle = GLES20.glCreateShader(shaderType);

        if (shaderHandle == 0) {
            return 0;
        }

        GLES20.glShaderSource(shaderHandle, shaderString);

        // Compile the shader.
        GLES20.glCompileShader(shaderHandle);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0)
        {
            GLES20.glDeleteShader(shaderHandle);
            Log.e("GL Compiler", "Compilation failed");
            shaderHandle = 0;
        }

        return shaderHandle;

    }

    /**
     * Runs on the finalizer thread rather than the GL thread, so it only queues handles for
     * deleteObjects; zero handles are queued too, and GL ignores a delete of 0.
     */
    protected void finalize() {

        synchronized (mPrograms) {
            Pair    progPair = new Pair(_program, mThreadID);

            mPrograms.add(progPair);
        }

        synchronized (mVShaders) {
            Pair    shadPair = new Pair(_vertShader, mThreadID);

            mVShaders.add(shadPair);
        }

        synchronized (mFShaders) {
            Pair    shadPair = new Pair(_fragShader, mThreadID);

            mFShaders.add(shadPair);
        }

    }

    /**
     * Deletes only the entries recorded for the calling thread, then empties each list in full.
     */
    static public void deleteObjects() {

        synchronized (mPrograms) {

            for (Iterator it=mPrograms.iterator(); it.hasNext(); ) {
                Pair    progPair = (Pair) it.next();

                if ((Long) progPair.second == Thread.currentThread().getId()) {
                    GLES20.glDeleteProgram((Integer) progPair.first);
                }
            }

            mPrograms.clear();

        }

        synchronized (mVShaders) {

            for (Iterator it=mVShaders.iterator(); it.hasNext(); ) {
                Pair    shadPair = (Pair) it.next();

                if ((Long) shadPair.second == Thread.currentThread().getId()) {
                    GLES20.glDeleteShader((Integer) shadPair.first);
                }
            }

            mVShaders.clear();

        }

        synchronized (mFShaders) {

            for (Iterator it=mFShaders.iterator(); it.hasNext(); ) {
                Pair    shadPair = (Pair) it.next();

                if ((Long) shadPair.second == Thread.currentThread().getId()) {
                    GLES20.glDeleteShader((Integer) shadPair.first);
                }
            }

            mFShaders.clear();

        }

    }

}
