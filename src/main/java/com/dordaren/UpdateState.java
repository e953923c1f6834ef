package com.dordaren;

/** Where an update stands, as UpdateRepository.getState reports it. */
public final class UpdateState {
}
