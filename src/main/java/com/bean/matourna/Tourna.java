/*
 * Plain holder of two public ints, id and game_id, with no behaviour.
 */
package com.bean.matourna;

public class Tourna {
    public int id;
    public int game_id;
}
