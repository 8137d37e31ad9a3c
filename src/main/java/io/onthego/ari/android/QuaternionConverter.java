package io.onthego.ari.android;

import org.apache.commons.math3.complex.Quaternion;

final class QuaternionConverter {
    /**
     * Returns (w, x, y, z). Only the first three entries are read as x, y, z.
     */
    public static Quaternion toQuaternion(float[] values) {
        float w;
        if (values.length == 4) {
            // TYPE_ROTATION_VECTOR sensor provides w as fourth component
            w = values[3];
        } else {
            // SensorEvent.values for TYPE_ROTATION_VECTOR are normalized and w can be computed
            // by subtracting x^2, y^2, z^2 from a length of 1
            w = 1 - values[0] * values[0] - values[1] * values[1] - values[2] * values[2];
            // If inaccuracy causes negative value, set w to 0
            w = w > 0 ? (float) Math.sqrt(w) : 0;
        }
        return new Quaternion(w, values[0], values[1], values[2]);
    }
}
