/*
 * Runs a three-channel recursive filter with eight numerator and eight denominator coefficients,
 * keeping past inputs and outputs in two LoopVector ring buffers of length 8. Each update call
 * writes one input sample and forms the weighted sum of stored inputs minus the weighted sum of
 * stored outputs. It then stores that result as the newest output and returns it.
 */
package com.brivoza.sensormeasureservice;

public class LPFilter {
    public float[][] xk;
    public float[][] yk;
    public LoopVector xkv, ykv;
    private final float[] NUM;
    private final float[] DEN;

    /**
     * Must match the coefficient counts, since both loops index NUM and DEN from 0 to length-1.
     */
    public final int length = 8;

    public LPFilter() {
        this.xkv = new LoopVector(length);
        this.ykv = new LoopVector(length);
        this.xk = new float[3][length + 2];
        this.yk = new float[3][length + 2];

        this.NUM = new float[]{0.030099403f, 0.210695824f, 0.632087472f,
                1.053479120f, 1.053479120f, 0.632087472f, 0.210695824f, 0.030099403f};
        // DEN[0] is 1, so the output needs no division and the denominator loop skips k = 0.
        this.DEN = new float[]{1.000000000e+00f, 7.955373469e-01f, 1.167225137e+00f, 5.225786872e-01f,
                2.889616062e-01f, 6.455933927e-02f, 1.302737255e-02f, 8.340284647e-04f};
    }

    /*
      Update low pass filter
    */
    public float[] update(float[] value) {
        float[] res = new float[3];
        float[] tem;
        res[0] = 0;
        res[1] = 0;
        res[2] = 0;

        // The input is written before the numerator sum, so the new sample takes part in it.
        xkv.write(value);

        // 读指针移到最新写入位置
        xkv.rp = xkv.wp;

        // for num
        for (int k = length - 1; k >= 0; k--) {
            tem = xkv.read();
            res[0] += tem[0] * NUM[k];
            res[1] += tem[1] * NUM[k];
            res[2] += tem[2] * NUM[k];
        }

        // The output read pointer starts at the slot after wp, then seven reads are weighted by
        // DEN[7] down to DEN[1]. The result is written only afterwards, so it never feeds its own
        // sum.
        ykv.rp = (ykv.wp + 1) % length;

        // for DEN
        for (int k = length - 1; k > 0; k--) {
            tem = ykv.read();
            res[0] -= tem[0] * DEN[k];
            res[1] -= tem[1] * DEN[k];
            res[2] -= tem[2] * DEN[k];
        }
        ykv.write(res);

        return res;
    }

    /**
     * Zeroes the xk array and resets both ring buffers; the bound 10 equals length + 2, the second
     * dimension of xk.
     */
    public void clear() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                this.xk[i][j] = 0.0f;
            }
        }
        xkv.clear();
        ykv.clear();
    }
}
