/*
 * Fixed-size ring of three-float rows. write copies three values into the next slot and read hands
 * back the stored row array itself. Each index moves to 0 when it reaches length, on its own.
 */
package com.brivoza.sensormeasureservice;

class LoopVector {
    public float[][] data;
    public int length;
    public int rp;
    public int wp;
    public LoopVector(int size){
        length = size;

        data = new float[size][3];
        rp=0;
        wp=0;
    }
    public float[] read(){
        float[] ans = data[rp++];
        rp=rp>=length?0:rp;
        return ans;
    }
    public void write(float[] src){
        System.arraycopy(src, 0, data[wp++], 0, 3);
        wp=wp>=length?0:wp;
    }
    public void clear(){
        for(int i=0;i<length;i++){
            for(int j=0;j<3;j++){
                data[i][j] = 0;
            }
        }
    }
}
