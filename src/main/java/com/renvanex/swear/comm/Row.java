/*
 * Contract for a list row: view type, a view built from a reusable view and an object, data object
 * and position.
 */
package com.renvanex.swear.comm;

import android.view.View;

public abstract interface Row 
{
  public abstract int getViewType();
  
  public abstract View getView(View paramView, Object paramObject);
  
  public abstract Object getObject();
  
  public abstract int getPosition();

}
