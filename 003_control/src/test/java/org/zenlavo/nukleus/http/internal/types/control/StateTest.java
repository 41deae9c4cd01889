/*
 * Checks that State.valueOf maps codes 0, 1 and 2 to NONE, NEW and ESTABLISHED, and throws
 * IllegalArgumentException for code 3.
 */
package org.zenlavo.nukleus.http.internal.types.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StateTest
{
    @Test
    public void shouldMapCodes()
    {
        assertEquals(State.NONE, State.valueOf(0));
        assertEquals(State.NEW, State.valueOf(1));
        assertEquals(State.ESTABLISHED, State.valueOf(2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void shouldRefuseUnknownCode()
    {
        State.valueOf(3);
    }
}
