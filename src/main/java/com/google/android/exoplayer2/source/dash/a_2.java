package com.google.android.exoplayer2.source.dash;

import c5.j_2;

import java.util.List;

import t5.r_2;

import u5.i0_2;
import u5.p0_2;

import y3.o1_2;

import z3.u1_2;

/**
 * Adds methods c and d to j_2; a_3.a builds instances from thirteen arguments.
 */
public interface a_2 extends j_2 {

  void c(r_2 p0);

  void d(e5.c_2 p0, int p1);

  interface a_3 {

    a_2 a(
        i0_2 p0,
        e5.c_2 p1,
        d5.b_2 p2,
        int p3,
        int[] p4,
        r_2 p5,
        int p6,
        long p7,
        boolean p8,
        List<o1_2> p9,
        e_2.c_2 p10,
        p0_2 p11,
        u1_2 p12);
  }
}
