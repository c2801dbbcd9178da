package com.lannolor;

/**
 * The value holders of SpectralToLab: a colour in XYZ or L*a*b*, and an illuminant's weight table.
 */
public class SpectralToLabStructures {

    public static class XYZ {
        public float X;
        public float Y;
        public float Z;
    }

    public static class LAB {
        public float L;
        public float a;
        public float b;
    }

    /**
     * nNumberOfPoints weights per component from nStartingWaveLength in steps of
     * btStepOfWaveLength nm, and the illuminant's white point fX0, fY0, fZ0.
     */
    public static class flt_structIlluminant {
        public int nStartingWaveLength;
        public int btStepOfWaveLength;
        public int nNumberOfPoints;
        public float[] arrXValues;
        public float[] arrYValues;
        public float[] arrZValues;
        public float fX0;
        public float fY0;
        public float fZ0;
    }
}
