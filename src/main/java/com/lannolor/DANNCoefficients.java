package com.lannolor;

/**
 * Values read by ApplyDANN: 3 inputs, 20 hidden units and 3 outputs, applied only inside all three
 * polygons.
 */
public class DANNCoefficients {


    public float[] MaxTraining;  //maximum values from the fandeck used to train the DANN
    public float[] MinTraining;  //minimum values from the fandeck used to train the DANN

    public float[] MaxTarget;  //maximum values from the fandeck that the ANN was trained to match
    public float[] MinTarget;  //minimum values from the fandeck that the ANN was trained to match

    public float [] B1; //Parameter for judgement neural network (bias)
    public float [] B2; //Parameter for judgement neural network (bias)
    public float [][]IW;//Parameter for judgement neural network (weight of hidden layer)
    public float [][]LW_T;//Parameter for judgement neural network



    public XY_PLANE[] Polygon_La;
    public XY_PLANE[] Polygon_Lb;
    public XY_PLANE[] Polygon_ab;

    /**
     * These counts are used instead of the array lengths. As bytes, values above 127 read as
     * negative.
     */
    public byte Polygon_La_length;
    public byte Polygon_Lb_length;
    public byte Polygon_ab_length;

    /**
     * Even-odd ray test. A point on a vertex or on an edge with equal Y counts as inside. length
     * must be at least 1 because polygon[length-1] is read first.
     */
    public static boolean IsInPolygon(XY_PLANE p, XY_PLANE[] polygon,  int length )
    {
        boolean result = false;
        XY_PLANE p1 = polygon[length -1];
        XY_PLANE p2;


        for(int i=0; i < length; i++)
        {
            //Linear interpolation between the two corners.
            p2 = polygon[i];

            //is point on corner-point
            if ((p2.X == p.X) && (p2.Y == p.Y))
                return true;

            //is point on poly line
            if  ((p2.Y == p1.Y) && (p.Y == p1.Y))
            {
                if (((p1.X <= p.X) && (p.X <= p2.X)) || ((p2.X <= p.X) && (p.X <= p1.X)))
                    return  true;
            }

            //is point in a polygon
            if (((p2.Y < p.Y) && (p1.Y >= p.Y)) || ((p1.Y < p.Y) && (p2.Y >= p.Y)))
            {
                // The straddle test above ensures p1.Y != p2.Y, so this never divides by zero. It
                // gives the edge's X at height p.Y and toggles when that X is at or left of the
                // point.
                if ((p2.X + (p.Y - p2.Y) / (p1.Y - p2.Y) * (p1.X - p2.X)) <=p.X)
                    result = !result;
            }

            p1 = p2;
        }
        return  result;
    }

    /**
     * Lab needs 3 values. Outside any polygon, a copy of Lab is returned unchanged. IW must be
     * 20x3, LW_T 3x20, B1 20 long and B2 3 long.
     */
    public float[] ApplyDANN(float[] Lab)
    {
        boolean useDann = false;
        float  Y1[] = new float[3];

        XY_PLANE p1 = new XY_PLANE();
        XY_PLANE p2 = new XY_PLANE();
        XY_PLANE p3  = new XY_PLANE();
        // The three projections tested are (L,a), (L,b) and (a,b).
        p1.X = Lab[0]; p1.Y = Lab[1];
        p2.X= Lab[0]; p2.Y = Lab[2];
        p3.X = Lab[1]; p3.Y = Lab[2];

        if(IsInPolygon(p1, Polygon_La, Polygon_La_length) && IsInPolygon(p2, Polygon_Lb, Polygon_Lb_length) && IsInPolygon(p3, Polygon_ab, Polygon_ab_length) )
            useDann = true;
        else {
                Y1[0] = Lab[0];
                Y1[1] = Lab[1];
                Y1[2] = Lab[2];
        }


        if(useDann) {
            float H1[] = new float[20];


            float[] Xmax; float[] Xmin;
            Xmax = MaxTraining;
            Xmin = MinTraining;

            // inputs normalized to [-1, 1]
            float Xnorm[]= new float[3];
            float temp;


            for(int i=0; i<3; i++) {
                // With Min 0 and Max 100, an input of 75 maps to 2*75/100-1 = 0.5. If Max equals
                // Min, temp is 0 and the result is Infinity or NaN.
                temp = (Xmax[i] - Xmin[i]);
                Xnorm[i] = (2.0f * (Lab[i] - Xmin[i]) / temp + -1.0f);
            }


            float Y1norm[] = new float[3];

            //HIDDEN LAYER ---------------------------------------------
            // H1 = tansig(IT.IW * Xnorm  +  IT.B1)';
            for (int i = 0; i < 20; i++) { // 20
                H1[i] = B1[i];
                for (int jj = 0; jj < 3; jj++) {
                    H1[i] += IW[i][jj] * Xnorm[jj];
                }
                // tansig
                H1[i] = (float) (2.0 / (1.0 + Math.exp(-2.0f * H1[i])) - 1);
            }

            //OUTPUT LAYER ---------------------------------------------
            // Y1 = (IT.LW * H1  +  IT.B2')';
            for (int i = 0; i < 3; i++) { // 3
                Y1norm[i] = B2[i];
                for (int jj = 0; jj < 20; jj++) { // 20
                    Y1norm[i] += LW_T[i][jj] * H1[jj];
                }
            }

            float Ymin[] = MinTarget;
            float Y_range[] = new float[3];

            for (int i = 0; i < 3; i++)
                Y_range[i] = MaxTarget[i] - Ymin[i];
            // outputs mapped back from [-1, 1] to the target range
            Y1 = new float[3];
            // Inverse of the input scaling: (y+1)*range/2+min. For y=0, min 0 and max 100, this
            // gives 50.
            for (int i = 0; i < 3; i++) {
                Y1[i] = Y1norm[i];
                Y1[i] -= -1.0f;
                Y1[i] *= Y_range[i];
                Y1[i] /= 2.0f;

                Y1[i] += Ymin[i];
            }
        }

        return Y1;
    }
}
