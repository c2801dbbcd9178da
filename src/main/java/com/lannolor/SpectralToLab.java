/*
 * Converts a 31-point reflectance curve, or an XYZ triple, into CIE L*a*b* against the white point
 * of the shared table iD65_10. GetLab_D6510 weights each reflectance by the table's X, Y and Z
 * entry at the matching position, folds table entries beyond either end of the measured range onto
 * the first or last reflectance, and scales the totals before calling XYZtoLAB.
 * GetLabFromXYZ_D6510 skips the spectral step.
 */
package com.lannolor;

public class SpectralToLab  {

    /**
     * Both conversion paths read their weights and white point from this one static instance, so
     * changing its fields changes every later result.
     */
    public static SpectralToLabStructures.flt_structIlluminant iD65_10 = new SpectralToLabStructures.flt_structIlluminant();

    // first wavelength, number of points and step of the measured reflectance
    private static final int CIE1931_Start_Wavelength = 400;
    /**
     * Measurements run from 400 to 400 + 30 * 10 = 700.
     */
    private static final int Measures_Length = 31;
    private static final int Measures_Step = 10;


    public static void GetLab_D6510(float[] CurrReflectance_param, SpectralToLabStructures.LAB LAB_ptr)
    {

        SpectralToLabStructures.XYZ XYZ_ptr; // XYZ values
        SpectralToLabStructures.XYZ WhitePointXYZ_ptr; // White point XYZ values


        int
                nOuterCount,
                C,
                CIE_IND,   // first illuminant index of the XYZ calculation
                MEAS_IND;  // first reflectance index of the XYZ calculation
        float
                fTotalX=0,
                fTotalY=0,
                fTotalZ=0,
                A=0,B=0,Q=0;
        // Only the first 31 values are used; a shorter array makes arraycopy throw.
        float[] CurrReflectance = new float[31];
        System.arraycopy(CurrReflectance_param,0,CurrReflectance,0,31);


        XYZ_ptr = new SpectralToLabStructures.XYZ();
        WhitePointXYZ_ptr = new SpectralToLabStructures.XYZ();

        // When the table starts below 400, entries 0 through the index of 400 are summed and
        // weighted by the first reflectance. With a table starting at 380 in steps of 10, entries
        // 0 to 2 go with CurrReflectance[0], and table index 3 is then paired with measurement 1.
        if (CIE1931_Start_Wavelength > iD65_10.nStartingWaveLength) {
            nOuterCount = (CIE1931_Start_Wavelength - iD65_10.nStartingWaveLength) / iD65_10.btStepOfWaveLength;

            //Converting of given measurements to XYZ values
            A = iD65_10.arrXValues[nOuterCount];
            B = iD65_10.arrYValues[nOuterCount];
            Q = iD65_10.arrZValues[nOuterCount];

            for ( C = 0; C < nOuterCount; C++ ){
                A += iD65_10.arrXValues[C];
                B += iD65_10.arrYValues[C];
                Q += iD65_10.arrZValues[C];
            }

            fTotalX = fTotalX + A*CurrReflectance[0];
            fTotalY = fTotalY + B*CurrReflectance[0];
            fTotalZ = fTotalZ + Q*CurrReflectance[0];

            CIE_IND = nOuterCount + 1;
            MEAS_IND = 1;
            nOuterCount = Measures_Length - 1;
        }
        else if(CIE1931_Start_Wavelength < iD65_10.nStartingWaveLength) {
            // When the table starts above 400, the measurements below its start are skipped, and
            // MEAS_IND is the first one inside the table.
            MEAS_IND = (iD65_10.nStartingWaveLength - CIE1931_Start_Wavelength) / iD65_10.btStepOfWaveLength;
            nOuterCount = Measures_Length - MEAS_IND;
            CIE_IND = 0;
        }
        else {
            CIE_IND = 0;
            nOuterCount = Measures_Length;
            MEAS_IND = 0;
        }

        // When the table runs past 700, the entries from the one paired with the last measurement
        // through the table's end are weighted by CurrReflectance[30]. nOuterCount then drops by
        // one so the main loop does not count that measurement again. For a table of 41 points
        // starting at 380, this sums indexes 32 to 40, and the loop covers indexes 3 to 31.
        if ( (iD65_10.nStartingWaveLength + (iD65_10.nNumberOfPoints - 1) * iD65_10.btStepOfWaveLength) > ( CIE1931_Start_Wavelength + ( Measures_Length - 1 ) * Measures_Step ) ) {

            //Converting of the remains of given measurements to XYZ values
            A = 0;
            B = 0;
            Q = 0;

            for (C = CIE_IND + nOuterCount - 1; C < iD65_10.nNumberOfPoints; C++) {
                A += iD65_10.arrXValues[C];
                B += iD65_10.arrYValues[C];
                Q += iD65_10.arrZValues[C];
            }

            fTotalX = fTotalX + A*CurrReflectance[Measures_Length - 1];
            fTotalY = fTotalY + B*CurrReflectance[Measures_Length - 1];
            fTotalZ = fTotalZ + Q*CurrReflectance[Measures_Length - 1];
            nOuterCount--;

        }

        // XYZ calculation

        for ( C = 0; C < nOuterCount; C++ ) {
            fTotalX = fTotalX + iD65_10.arrXValues[C + CIE_IND]*CurrReflectance[C + MEAS_IND];
            fTotalY = fTotalY + iD65_10.arrYValues[C + CIE_IND]*CurrReflectance[C + MEAS_IND];
            fTotalZ = fTotalZ + iD65_10.arrZValues[C + CIE_IND]*CurrReflectance[C + MEAS_IND];
        }

        // Totals are divided by 100 before XYZtoLAB takes them relative to the white point.
        XYZ_ptr.X = fTotalX/100;
        XYZ_ptr.Y = fTotalY/100;
        XYZ_ptr.Z = fTotalZ/100;

        WhitePointXYZ_ptr.X = iD65_10.fX0;
        WhitePointXYZ_ptr.Y = iD65_10.fY0;
        WhitePointXYZ_ptr.Z = iD65_10.fZ0;

        XYZtoLAB(XYZ_ptr, WhitePointXYZ_ptr, LAB_ptr);


    }

    /**
     * Each component is divided by its white-point value and passed through f(t). f(t) is the cube
     * root above 0.008856 and 7.7867*t + 16/116 otherwise. Then L = 116*f(Y) - 16, a = 500*(f(X) -
     * f(Y)) and b = 200*(f(Y) - f(Z)).
     */
    public static void XYZtoLAB(SpectralToLabStructures.XYZ DataXYZ,
                          SpectralToLabStructures.XYZ WhiteXYZ,
                          SpectralToLabStructures.LAB LAB_ptr)
    {

        double cr, cg, cb;


        // computing of relative XYZ values

        cr = DataXYZ.X/WhiteXYZ.X;
        cg = DataXYZ.Y/WhiteXYZ.Y;
        cb = DataXYZ.Z/WhiteXYZ.Z;

        //////////////////////////
        // computing of L, a, b values
        if(cg>0.008856)
        {
            LAB_ptr.L = (float)(116*Math.pow(cg,1.0/3.0)-16.0);
        }
        else
        {
            // Keeps L continuous at the threshold: 903.2572 * 0.008856 and 116 * cbrt(0.008856) -
            // 16 are both about 8.0.
            LAB_ptr.L = (float)(903.2572f*cg);
        }

        if(cr>0.008856)
        {
            if(cg>0.008856)
            {
                LAB_ptr.a = (float)(500*(Math.pow(cr,1.0/3.0) - Math.pow(cg,1.0/3.0)));
            }
            else
            {
                LAB_ptr.a = (float)(500*(Math.pow(cr,1.0/3.0) - cg*7.7867 - 16.0/116.0));
            }
        }
        else
        {
            if(cg>0.008856)
            {
                LAB_ptr.a = (float)(500*(cr*7.7867 + 16.0/116.0 - Math.pow(cg,1.0/3.0)));
            }
            else
            {
                LAB_ptr.a = (float)(500*(cr*7.7867 - cg*7.7867));
            }
        }

        if(cg>0.008856)
        {
            if(cb>0.008856)
            {
                LAB_ptr.b = (float)(200*(Math.pow(cg,1.0/3.0) - Math.pow(cb,1.0/3.0)));
            }
            else
            {
                LAB_ptr.b = (float)(200*(Math.pow(cg,1.0/3.0) - cb*7.7867 - 16.0/116.0));
            }
        }
        else
        {
            if(cb>0.008856)
            {
                LAB_ptr.b = (float)(200*(cg*7.7867 + 16.0/116.0 - Math.pow(cb,1.0/3.0)));
            }
            else
            {
                LAB_ptr.b = (float)(200*(cg*7.7867 - cb*7.7867));
            }
        }
    }


    /**
     * Takes XYZ as given, without the division by 100 that GetLab_D6510 applies, so inputs must
     * already be on that scaled level.
     */
    public static void GetLabFromXYZ_D6510(float fX, float fY, float fZ, SpectralToLabStructures.LAB LAB_ptr)
    {
        SpectralToLabStructures.XYZ XYZ_ptr; // XYZ values
        SpectralToLabStructures.XYZ WhitePointXYZ_ptr; // White point XYZ values

        XYZ_ptr = new SpectralToLabStructures.XYZ();
        WhitePointXYZ_ptr = new SpectralToLabStructures.XYZ();

        XYZ_ptr.X = fX;
        XYZ_ptr.Y = fY;
        XYZ_ptr.Z = fZ;

        WhitePointXYZ_ptr.X =  iD65_10.fX0;
        WhitePointXYZ_ptr.Y =  iD65_10.fY0;
        WhitePointXYZ_ptr.Z =  iD65_10.fZ0;

        XYZtoLAB(XYZ_ptr, WhitePointXYZ_ptr, LAB_ptr);
    }



}
