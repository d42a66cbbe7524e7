package com.bb.ota.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.EnumSet;

public class EUpdateStateTest {

    @Test
    public void finalStatesEndTheCycle() {
        EnumSet<EUpdateState> finals = EnumSet.noneOf(EUpdateState.class);
        for (EUpdateState state : EUpdateState.values()) {
            if (state.isFinalState()) {
                finals.add(state);
            }
        }
        assertEquals(EnumSet.of(EUpdateState.UP_TO_DATE, EUpdateState.CHECK_FAILED, EUpdateState.DOWNLOAD_FAILED,
                EUpdateState.FINISHED), finals);
    }
}
