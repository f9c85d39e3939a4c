/*
 * Loads the numbered array resources s_0, s_1 and so on, found by reflection on R.array, as
 * TypedArrays in index order.
 */
package fourier.milabx.utils;

import android.content.Context;
import android.content.res.TypedArray;

import fourier.milabx.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ResourceHelper {

	
	public static List<TypedArray> getMultiTypedArray(Context context, String s){
		List<TypedArray> typedArrays = new ArrayList<TypedArray>();
	   try{
	      Field f;
	      // The loop ends when getField throws for the first missing index. The catch prints the
	      // exception and the finally returns what was gathered: with s_0 and s_1 present the
	      // result has two entries, and with none it is empty.
	      int i=0;do{
	         f = R.array.class.getField(s+"_"+i);
	         typedArrays.add(context.getResources().obtainTypedArray(f.getInt(null)));
	         i++;
	      } while(f!=null);
	   }catch(Exception e){e.printStackTrace();}
	   finally {return typedArrays;}
	}
	
}
