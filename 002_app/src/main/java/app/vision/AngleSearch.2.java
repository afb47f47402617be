package app.vision;

import png.BitScale;
import png.Point;

public class AngleSearch {
  
  Point baseKernel;
  BitScale horizMap;
  int bandCount;
  BitMath rateHigh;
  BitMath cosAcc;
  byte[] flags;
  int[][][] results;
  int lastScore;
  int debugLevel;
  
  private static String[] messages= {
    decryptChars(decryptString("")),
    decryptChars(decryptString("")),
    decryptChars(decryptString(""))};



  // Counts the run lengths of alternating flag bits along the rows of a window around the
  // kernel, correlates the histograms of both colours and returns the interpolated peak.
  BitMath
  estimate()
  {
    int frm= 0;
    int[] pt= new int[2];
    int rad= 30;
    int run= 1;
    int[] lpt= new int[2];
    int[] rpt= new int[2];
    int lt, rt;
    int adv;

    int xmin;
    int ymin;
    int win= rad*baseKernel.posY/200;
    ProjectivePoint tmp= new ProjectivePoint(), t1= new ProjectivePoint();
    BitMath tv1;

    new BitMath();
    xmin= baseKernel.posX<<7;
    ymin= baseKernel.posY<<7;
  
    final TransformTable tbl1= new TransformTable();
    tbl1.transformPoint(frm, 0, xmin, ymin);
    tbl1.transformScaled(frm, 1, pt);
    final TransformTable tbl2= new TransformTable();
    tbl2.transformPoint(frm, 1, (pt[0]-win)<<8, (pt[1]-win)<<8);
    final TransformTable tbl3= new TransformTable();
    tbl3.transformPoint(frm, 1, (pt[0]+win)<<8, (pt[1]-win)<<8);
    tbl2.readPoint(frm, 0, lpt);
    tbl3.readPoint(frm, 0, rpt);

    int k= (rpt[0]>>8)-(lpt[0]>>8)+2;
    int[] acc= new int[k];
    tv1= BitMath.mul(BitMath.fromLong(1000L), rateHigh);
    adv= BitMath.toInt(tv1);
    acc[k-1]= (adv*(k-1)+500)/1000;
    for (int n= k-2; 0<=n; n--)
    {
      acc[n]= (adv*n+500)/1000;
      acc[n+1]-= acc[n];
    }

    int offs= (baseKernel.posX+3)>>2<<2;
    int n2= horizMap.getShifted(frm)+9*256+128;
    int hi_n= n2>>8, lo_n= hi_n;
    int[] hi= new int[hi_n], lo= new int[lo_n];
    final int hii= hi_n-7;

    TransformTable.loadBackward(frm, 1, tmp);
    TransformTable.loadForward(frm, 0, t1);
    tmp.stepState(t1);
    tmp.loadCoords();

    adv= BitMath.toInt(BitMath.mul(BitMath.UNIT, cosAcc));

    for (int y= (pt[1]-win)<<8; y<(pt[1]+win)<<8; y+= adv)
    {
      int i= 0;
      lt= pt[0]-win;
      rt= pt[0]+win;

      tmp.projectTo(lt<<8, y, lpt);
      lt= (lpt[0]+128)>>8;
      int lh= (lpt[1]+128)>>8;
      tmp.projectTo(rt<<8, y, rpt);
      rt= (rpt[0]+128)>>8;
      int rh= (rpt[1]+128)>>8;
      
      final int n0= rt-lt-1;
      k=(baseKernel.posY-1-(lh+acc[0]))*offs+lt;
      int l= k;
      
      int col= flags[l]&1;
      lh= 1;
      while ((flags[l]&1)==col && lh<n0)
      {
        lh++;
        lh++;
        l+= 2+(acc[lh-1]+acc[lh])*offs;
      }
      col^= 1;

      if ((flags[l-1-acc[lh]*offs]&1)==col)
      {
        l-= 1+acc[lh]*offs;
        lh--;
      }

      for (; lh<n0; )
      {
        l+= 2+(acc[lh]+acc[lh+1])*offs;
        if ((flags[l]&1)==col)
        {
          i++;
        }
        else
        if ((flags[l-1-acc[lh+1]*offs]&1)==col)
        {
          if ((flags[l+1+acc[lh+2]*offs]&1)==col)
          {
            i++;
          }
          else
          {
            k= (i<<1)+1;
            if (k<=hii)
            {
              if (col==0)
              {
                lo[k]++;
              }
              else
              {
                hi[k]++;
              }
            }
            i= 0;
            col^= 1;
          }
        }
        else
        {
          k= i<<1;
          if (k<=hii)
          {
            if (col==0)
            {
              lo[k]++;
            }
            else
            {
              hi[k]++;
            }
          }

          l-= 1+acc[lh+1]*offs;
          lh--;

          i= 0;
          col^= 1;
        }
        lh++;
        lh++;
      }
    }

    n2= -1;
    for (int j= hii; 1<=j; j--)
    {
      if (0<hi[j] || 0<lo[j])
      {
        n2= j+1;
        break;
      }
    }
    if (n2<0)
    {
      t1= tmp= null;
      tv1= BitMath.fromLong(-1L);
      return tv1;
    }

    int kstt, mmax=0, km=0, mmlo=0, mmhi=0, kmlo=0, kmhi=0;

    for (int h= 0; h<n2; h++)
    {
      if (mmlo<lo[h])
      {
        mmlo= lo[h];
        kmlo= h;
      }
      if (mmhi<hi[h])
      {
        mmhi= hi[h];
        kmhi= h;
      }
    }

    int i= Math.max(16, Math.max(kmlo, kmhi)/2);

    // cross-correlate both histograms to find their shift
    for (int k2= -i; k2<=i; k2++)
    {
      int mm= 0;
      for (int h= 0; h<n2; h++)
      {
        if (!(0<=h+k2 && h+k2<=n2-1))
        {
          continue;
        }
        mm+= lo[h]*hi[h+k2];
      }
      if (mmax<mm)
      {
        mmax= mm;
        km= k2;
      }
    }

    lastScore= (0<=km)?km:-km;

    i= n2+Math.abs(km);
    int[] mm= new int[i];
    kstt= km/2;
    int kstd= 0;
    if (km%2==1)
    {
      kstd= 1;
    }

    int j;
    if (0<kstt)
    {
      j= (2*kstt+1+kstd)>>1;
    }
    else
    {
      j= 1;
    }
    for (; j<n2; j++)
    {
      k= 0;
      if (0<=j-kstt && j-kstt<hi_n)
      {
        k+= (2-kstd)*lo[j-kstt];
      }
      if (0<=j-(kstt+1) && j-(kstt+1)<hi_n)
      {
        k+= kstd*lo[j-(kstt+1)];
      }
      int l= 0;
      if (0<=j+kstt && j+kstt<hi_n)
      {
        l+= (2-kstd)*hi[j+kstt];
      }
      if (0<=j+(kstt+1) && j+(kstt+1)<hi_n)
      {
        l+= kstd*hi[j+(kstt+1)];
      }
      mm[j]= (k+l)>>1;
    }

    int ml=0, kml=0;

    for (int h= run; h<i; h++)
    {
      int dt= mm[h-1]+mm[h];
      if (ml<dt)
      {
        ml= dt;
        if (mm[h]>mm[h-1])
        {
          j= mm[h];
          kml= h;
        }
        else
        {
          j= mm[h-1];
          kml= h-1;
        }
      }
    }

    if (0<kml && kml<hi_n-1)
    {
      int dd= mm[kml]-mm[kml-1];
      if (0>dd)
      {
        dd= 0;
      }
      int d2;
      if (kml>=i-1)
      {
        d2= 0;
      }
      else
      {
        d2= mm[kml]-mm[kml+1];
      }
      if (0>d2)
      {
        d2= 0;
      }
      
      tv1= BitMath.add(BitMath.fromInt(kml+1), BitMath.fraction(dd-d2, 2*(dd+d2)));
      if (1==debugLevel)
      {
        System.out.println(messages[1]+(((kml+1)*256+256*(dd-d2)/(2*(dd+d2)))));
      }
    }
    else
    if (kml==0)
    {
      tv1= BitMath.add(BitMath.ONE, BitMath.sub(BitMath.ONE, BitMath.fraction(mm[0], mm[0]+mm[1])));
    }
    else
    {
      tv1= BitMath.fromInt(kml+1);
      if (1==debugLevel)
      {
        System.out.println(messages[1]+(kml+1));
      }
    }
    
    return tv1;
  }


  // Moves the four corners of the entry at index in the given frame to the intersections
  // with the other entries of that frame and stores the corners in results[1].
  boolean
  relaxPoints(int[] buffer, int publish, int base, int index, int frame)
  {
    int[] lbox= new int[2];
    int[] pti= new int[2];
    int[] pto= new int[2];
    int[] ptp= new int[2];
    int[] pt_= new int[2];
    int[] pt_nxt_min= new int[2];
    int[] pt_cur_min= new int[2];
    int[] pt_nxt_max= new int[2];
    int[] pt_cur_max= new int[2];
    int[] pt_nxt= new int[2];
    int[] pt_cur= new int[2];

    int[] buff= new int[publish*74];

    for (int i= 0; i<publish*74; i++)
    {
      buff[i]= buffer[i];
    }

    int stt= 74*frame;

    for (int n= 0; n<4; n++)
    {
      lbox[0]= buff[stt+                       index*12+((n+4-1)%4)*3+0];
      lbox[1]= buff[stt+                       index*12+((n+4-1)%4)*3+1];
      pti[0]= pt_cur_min[0]= pt_cur_max[0]= buff[stt+index*12+((n+4)%4)*3+0];
      pti[1]= pt_cur_min[1]= pt_cur_max[1]= buff[stt+index*12+((n+4)%4)*3+1];
      pto[0]= pt_nxt_min[0]= pt_nxt_max[0]= buff[stt+index*12+((n+4+1)%4)*3+0];
      pto[1]= pt_nxt_min[1]= pt_nxt_max[1]= buff[stt+index*12+((n+4+1)%4)*3+1];
      pt_[0]= buff[stt+                        index*12+((n+4+2)%4)*3+0];
      pt_[1]= buff[stt+                        index*12+((n+4+2)%4)*3+1];

      int mct= 0, mxt= 0, mct2= 0, mxt2= 0;

      for (int h= 0; h<6; h++)
      {
        int k= (index+h)%6;
        if (k>index)
        {
          ptp[0]= buff[stt+                                 k*12+((n+4)%4)*3+0];
          ptp[1]= buff[stt+                                 k*12+((n+4)%4)*3+1];
        }
        else
        {
          ptp[0]= buff[stt+                                 k*12+((n+4+1)%4)*3+0];
          ptp[1]= buff[stt+                                 k*12+((n+4+1)%4)*3+1];
        }
        if ((ptp[0]==pto[0] && ptp[1]==pto[1]) || (ptp[0]==pti[0] && ptp[1]==pti[1]))
        {
          continue;
        }
        
        int pter1= 0, pter2= 0;

        int dd1= intersect(lbox, pti, pto, ptp, pt_cur);

        if (100==dd1)
        {
          pter1= 1;
        }
        int dd2= intersect(pt_, pto, pti, ptp, pt_nxt);

        if (100==dd2)
        {
          pter2= 1;
        }

        if (0==pter1 && 0==pter2)
        {
          if (dd1<dd2)
          {
            if (mxt<=dd2)
            {
              continue;
            }
            mxt= dd2;
            pt_nxt_min[0]= pt_nxt[0];
            pt_nxt_min[1]= pt_nxt[1];
          }
          else
          if (mct>dd1)
          {
            mct= dd1;
            pt_cur_min[0]= pt_cur[0];
            pt_cur_min[1]= pt_cur[1];
          }
        }

        if (1==pter1 && 0==pter2 && mxt2>dd2)
        {
          mxt2= dd2;
          pt_nxt_max[0]= pt_nxt[0];
          pt_nxt_max[1]= pt_nxt[1];
        }
        if (1==pter2 && 0==pter1 && mct2>dd1)
        {
          mct2= dd1;
          pt_cur_max[0]= pt_cur[0];
          pt_cur_max[1]= pt_cur[1];
        }
      }

      int di, d2;

      di= (pt_cur_min[0]-pti[0])*(pt_cur_min[0]-pti[0])+(pt_cur_min[1]-pti[1])*(pt_cur_min[1]-pti[1]);
      d2= (pt_nxt_min[0]-pto[0])*(pt_nxt_min[0]-pto[0])+(pt_nxt_min[1]-pto[1])*(pt_nxt_min[1]-pto[1]);

      boolean flappyBin2= false;

      if (pti[0]!=pt_cur_min[0] || pti[1]!=pt_cur_min[1])
      {
        buff[stt+index*12+((n+4)%4)*3+0]= pti[0]= pt_cur_min[0];
        buff[stt+index*12+((n+4)%4)*3+1]= pti[1]= pt_cur_min[1];
      }
      else
      {
        flappyBin2= true;
        buff[stt+index*12+((n+4+1)%4)*3+0]= pto[0]= pt_nxt_max[0];
        buff[stt+index*12+((n+4+1)%4)*3+1]= pto[1]= pt_nxt_max[1];
      }

      if (pto[0]!=pt_nxt_min[0] || pto[1]!=pt_nxt_min[1])
      {
        buff[stt+index*12+((n+4+1)%4)*3+0]= pto[0]= pt_nxt_min[0];
        buff[stt+index*12+((n+4+1)%4)*3+1]= pto[1]= pt_nxt_min[1];
      }

      if (flappyBin2)
      {
        buff[stt+index*12+((n+4)%4)*3+0]= pti[0]= pt_cur_max[0];
        buff[stt+index*12+((n+4)%4)*3+1]= pti[1]= pt_cur_max[1];
      }
    }

    results[1][0][0]= buff[stt+index*12+0*3+0];
    results[1][1][0]= buff[stt+index*12+1*3+0];
    results[1][2][0]= buff[stt+index*12+2*3+0];
    results[1][3][0]= buff[stt+index*12+3*3+0];
    results[1][0][1]= buff[stt+index*12+0*3+1];
    results[1][1][1]= buff[stt+index*12+1*3+1];
    results[1][2][1]= buff[stt+index*12+2*3+1];
    results[1][3][1]= buff[stt+index*12+3*3+1];

    return true;
  }

}
