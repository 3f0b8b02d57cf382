/*
 * Holds the C2D message permission name inside a nested permission class.
 */
package com.cysalio.raqmo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jp.kizuna_group.raqmo.albar.permission.C2D_MESSAGE";
  }
}
