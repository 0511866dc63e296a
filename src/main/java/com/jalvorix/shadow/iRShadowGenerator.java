/*
 * Builds shadows from channel 3 of the input image. The constructor copies that channel once into
 * blurSource. Each request blurs it by the given radius, uploads the result as a GPU image and
 * hands it to a mesh transformer, which warps it into the target. The upload is cached while the
 * radius stays the same.
 */
package com.jalvorix.shadow;

import com.jalvorix.generic.iRImage;
import com.jalvorix.generic.iRImage8Bit;
import com.jalvorix.gpuutil.iRGLImage;
import com.jalvorix.gpuutil.iRGLRenderTarget;

public class iRShadowGenerator {

    /**
     * Public copy of the last radius actually blurred.
     */
    public int runRadius;
    private int lastBlurRadius;
    private iRImage blurred24BitImage;
    private iRImage8Bit blurSource;
    private iRImage8Bit blurredImage;
    private iRGLImage meshInputImage;

    private iRGLMeshTransformer transformer;

    public iRShadowGenerator(iRImage inputImage) {
        blurredImage = new iRImage8Bit(inputImage.getSize());
        blurSource = new iRImage8Bit(inputImage.getSize());
        blurred24BitImage = new iRImage(inputImage.getSize());

        blurSource.copyFromChannel(inputImage, 3);
        blurSource.copyToChannel(blurred24BitImage, 3);

        lastBlurRadius = 0;

        transformer = new iRGLMeshTransformer();
    }

    public void generateShadowForBlurRadius(int blurRadius, float[] mesh, iRGLRenderTarget outputTarget) {
        generateMeshInputIfNeededForRadius(blurRadius);
        transformer.transformMeshOf(meshInputImage, mesh, outputTarget);
    }

    private void generateMeshInputIfNeededForRadius(int blurRadius) {
        // The first call always builds, since meshInputImage starts as null; later calls rebuild
        // only when the radius changes.
        if (this.meshInputImage == null || this.lastBlurRadius != blurRadius) {

            if (this.meshInputImage == null) {
                this.meshInputImage = new iRGLImage(blurredImage.getSize());
            }

            // Blurring always starts from the unblurred copy, so repeated radii do not pile up
            // blur.
            blurredImage.copyFrom(blurSource);
            blurredImage.stackBlur(blurRadius);
            blurredImage.copyToChannel(blurred24BitImage, 3);
            meshInputImage = new iRGLImage(blurred24BitImage);

            lastBlurRadius = blurRadius;
            runRadius = lastBlurRadius;
        }
    }
}
