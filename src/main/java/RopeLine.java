/*
 * Draws a set of line segments as a trail of colored copies that can be scaled back and forth,
 * spun, or pushed outward each frame. The segments array keeps the source geometry, and each paint
 * writes a transformed copy into drawSegments. updateLines stores the transformed endpoints in
 * layer 0 of lineBuffer; paint draws every layer in its palette color and then shifts each layer
 * one slot back, so older layers replay earlier frames. recomputePalette rebuilds the palette from
 * baseRgb, stepping by deltaRgb. setEndColor divides by the layer count at the time it is called,
 * so it belongs after setDepth. A fade started by setFade darkens the base color on each paint,
 * then empties the trail, after which paint returns false.
 */
import javax.microedition.lcdui.Graphics;

public final class RopeLine implements Backdrop {
   /**
    * End color kept so the fade in paint can call setEndColor again with it after each change to
    * the base color.
    */
   private int[] savedRgb;
   private LineSegment[] segments;
   private LineSegment[] drawSegments;
   /**
    * Indexed as [layer][endpoint][x or y], with two endpoints per segment; layer 0 is the newest
    * frame, and a null layer is neither drawn nor filled.
    */
   private int[][][] lineBuffer;
   private int[] boundsInt;
   private long[] boundsLong;
   /**
    * Set by every paint so that getBounds and getBoundsLong recompute only when first asked
    * afterwards.
    */
   private boolean boundsDirty;
   /**
    * hasTarget marks that drawSegments must be rebuilt from the source and scaled; pendingMove
    * forces one more rebuild, including the frame that restores the unscaled shape.
    */
   private boolean hasTarget;
   private boolean pendingMove;
   private boolean swinging;
   /**
    * Factor handed to LineSegment.scale; LineSegment.ONE skips the scaling step.
    */
   private long angle;
   private long minAngle;
   private long maxAngle;
   private long angleStep;
   private boolean animating;
   /**
    * phaseStart is added to phaseElapsed each frame and grows by phaseStep, so the push distance
    * accelerates.
    */
   private long phaseStart;
   private long phaseStep;
   private long phaseElapsed;
   private long[][] phaseOffsets;
   private boolean rotating;
   private boolean rotationActive;
   private boolean spinning;
   /**
    * Degrees kept in 0..359 by the wrap in paint, because lookupSin only accepts that range.
    */
   private int spinAngle;
   private int spinMin;
   private int spinMax;
   private int spinStep;
   private int[] baseRgb;
   /**
    * Fixed-point copy of the base color, so fading keeps the fractions that the int baseRgb drops.
    */
   private long[] currentRgb;
   private long[] deltaRgb;
   private int[][] palette;
   private long[] fadeStep;
   /**
    * -1 means no fade, a positive value counts the fade frames still to run, and 0 means the fade
    * is done and the trail is draining.
    */
   private int fadeFrames;
   private boolean enabled;
   // sine for 0..90 whole degrees
   private static long[] sinTable = new long[91];

   // sine of an angle in whole degrees (0..359), mirrored from the quarter table
   private static long lookupSin(int degrees) {
      if(degrees < 90) {
         return sinTable[degrees];
      } else if(degrees < 180) {
         // Second quadrant mirrors the table as sin(180 - d); for example, 120 reads index 60.
         return sinTable[90 - (degrees - 90)];
      } else {
         // Third quadrant negates sin(d - 180), and the fourth negates sin(360 - d), so 300 gives
         // -sinTable[60]; negative degrees or degrees above 360 index outside the table and throw.
         return degrees < 270?0L - sinTable[degrees - 180]:0L - sinTable[90 - (degrees - 180 - 90)];
      }
   }

   /**
    * Treats the points as a polyline, so n points give n - 1 joined segments. Each segment is
    * built twice so that transforms on drawSegments never alter the source. Zero points fails with
    * a negative array size, and one point leaves no segment for updateBounds to read.
    */
   public RopeLine(int[][] points) {
      this.savedRgb = GameCanvas.colorBlack;
      this.baseRgb = GameCanvas.colorYellow;
      this.currentRgb = new long[]{FixedMath.fromInt((long)this.baseRgb[0]), FixedMath.fromInt((long)this.baseRgb[1]), FixedMath.fromInt(5L)};
      this.deltaRgb = new long[]{FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
      this.palette = new int[1][3];
      this.fadeStep = new long[]{FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
      this.fadeFrames = -1;
      this.hasTarget = false;
      this.pendingMove = false;
      this.swinging = false;
      this.angle = LineSegment.ONE;
      this.minAngle = LineSegment.ONE;
      this.maxAngle = LineSegment.ONE;
      this.angleStep = LineSegment.ONE;
      this.animating = false;
      this.rotating = false;
      this.rotationActive = false;
      this.spinning = false;
      this.spinAngle = 0;
      this.spinMin = 0;
      this.spinMax = 0;
      this.spinStep = 0;
      this.enabled = false;
      // One layer to start, holding two endpoints per segment; setDepth adds trail layers.
      this.segments = new LineSegment[points.length - 1];
      this.drawSegments = new LineSegment[points.length - 1];
      this.lineBuffer = new int[1][points.length - 1 << 1][2];
      this.boundsInt = new int[4];
      this.boundsLong = new long[4];

      for(int i = 0; i < points.length - 1; ++i) {
         this.segments[i] = new LineSegment(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]);
         this.drawSegments[i] = new LineSegment(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]);
      }

      this.setColor(this.baseRgb);
      // Builds the single palette entry from the base color, with the default delta of 5 per
      // channel.
      this.applyColors(this.deltaRgb);
      // Fills layer 0 so bounds and drawing have data before the first paint.
      this.updateLines(0, 0);
      this.boundsDirty = true;
   }

   /**
    * Same polyline as the int constructor, but each segment is stored as an origin plus the vector
    * to the next point.
    */
   public RopeLine(long[][] points) {
      this.savedRgb = GameCanvas.colorBlack;
      this.baseRgb = GameCanvas.colorYellow;
      this.currentRgb = new long[]{FixedMath.fromInt((long)this.baseRgb[0]), FixedMath.fromInt((long)this.baseRgb[1]), FixedMath.fromInt(5L)};
      this.deltaRgb = new long[]{FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
      this.palette = new int[1][3];
      this.fadeStep = new long[]{FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
      this.fadeFrames = -1;
      this.hasTarget = false;
      this.pendingMove = false;
      this.swinging = false;
      this.angle = LineSegment.ONE;
      this.minAngle = LineSegment.ONE;
      this.maxAngle = LineSegment.ONE;
      this.angleStep = LineSegment.ONE;
      this.animating = false;
      this.rotating = false;
      this.rotationActive = false;
      this.spinning = false;
      this.spinAngle = 0;
      this.spinMin = 0;
      this.spinMax = 0;
      this.spinStep = 0;
      this.enabled = false;
      this.segments = new LineSegment[points.length - 1];
      this.drawSegments = new LineSegment[points.length - 1];
      this.lineBuffer = new int[1][points.length - 1 << 1][2];
      this.boundsInt = new int[4];
      this.boundsLong = new long[4];

      for(int i = 0; i < points.length - 1; ++i) {
         this.segments[i] = new LineSegment();
         this.segments[i].setOrigin(points[i][0], points[i][1]);
         this.segments[i].setVector(points[i + 1][0] - points[i][0], points[i + 1][1] - points[i][1]);
         this.drawSegments[i] = new LineSegment();
         this.drawSegments[i].setOrigin(points[i][0], points[i][1]);
         this.drawSegments[i].setVector(points[i + 1][0] - points[i][0], points[i + 1][1] - points[i][1]);
      }

      this.setColor(this.baseRgb);
      this.applyColors(this.deltaRgb);
      this.updateLines(0, 0);
      this.boundsDirty = true;
   }

   /**
    * Keeps the given LineSegment objects themselves as the source, so later changes to them show
    * up here; only drawSegments gets fresh copies.
    */
   private RopeLine(LineSegment[] source) {
      this.savedRgb = GameCanvas.colorBlack;
      this.baseRgb = GameCanvas.colorYellow;
      this.currentRgb = new long[]{FixedMath.fromInt((long)this.baseRgb[0]), FixedMath.fromInt((long)this.baseRgb[1]), FixedMath.fromInt(5L)};
      this.deltaRgb = new long[]{FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
      this.palette = new int[1][3];
      this.fadeStep = new long[]{FixedMath.fromInt(5L), FixedMath.fromInt(5L), FixedMath.fromInt(5L)};
      this.fadeFrames = -1;
      this.hasTarget = false;
      this.pendingMove = false;
      this.swinging = false;
      this.angle = LineSegment.ONE;
      this.minAngle = LineSegment.ONE;
      this.maxAngle = LineSegment.ONE;
      this.angleStep = LineSegment.ONE;
      this.animating = false;
      this.rotating = false;
      this.rotationActive = false;
      this.spinning = false;
      this.spinAngle = 0;
      this.spinMin = 0;
      this.spinMax = 0;
      this.spinStep = 0;
      this.enabled = false;
      this.segments = new LineSegment[source.length];
      this.drawSegments = new LineSegment[source.length];
      this.lineBuffer = new int[1][source.length << 1][2];
      this.boundsInt = new int[4];
      this.boundsLong = new long[4];

      for(int i = 0; i < source.length; ++i) {
         this.segments[i] = source[i];
         this.drawSegments[i] = new LineSegment(source[i].getOrigin()[0], source[i].getOrigin()[1], source[i].getEndpoint()[0], source[i].getEndpoint()[1]);
      }

      this.setColor(this.baseRgb);
      this.applyColors(this.deltaRgb);
      this.updateLines(0, 0);
      this.boundsDirty = true;
   }

   // points are taken in pairs, each pair one separate segment
   public static RopeLine fromPoints(long[][] points) {
      // An odd number of points throws ArrayIndexOutOfBoundsException on the unpaired last point.
      LineSegment[] lines = new LineSegment[points.length / 2];

      for(int i = 0; i < points.length; i += 2) {
         lines[i / 2] = new LineSegment();
         lines[i / 2].setOrigin(points[i][0], points[i][1]);
         lines[i / 2].setVector(points[i + 1][0] - points[i][0], points[i + 1][1] - points[i][1]);
      }

      return new RopeLine(lines);
   }

   public final void setColor(int[] rgb) {
      // Copied because the fade in paint writes into baseRgb, which would otherwise change the
      // caller's array.
      this.baseRgb = new int[]{rgb[0], rgb[1], rgb[2]};
      this.currentRgb[0] = FixedMath.fromInt((long)rgb[0]);
      this.currentRgb[1] = FixedMath.fromInt((long)rgb[1]);
      this.currentRgb[2] = FixedMath.fromInt((long)rgb[2]);
      this.recomputePalette();
   }

   public final void setEndColor(int[] rgb) {
      this.savedRgb = rgb;

      for(int i = 0; i < 3; ++i) {
         // Spreads the gap over layer count + 1 steps: base 200, end 0 and 3 layers give a delta
         // of 50, so the palette reads 200, 150, 100. An end color brighter than the base makes
         // the delta negative and lightens each layer.
         this.deltaRgb[i] = FixedMath.divide(FixedMath.fromInt((long)(this.baseRgb[i] - rgb[i])), FixedMath.fromInt((long)(this.lineBuffer.length + 1)));
      }

      this.applyColors(this.deltaRgb);
   }

   public final void setFade(int[] rgb, int frames) {
      for(int i = 0; i < 3; ++i) {
         // Same split over frames + 1: base 255, target 0 and 4 frames step by 51, so the fade
         // stops at 51 before the trail is cut. The step is fixed now; a later setColor does not
         // change it.
         this.fadeStep[i] = FixedMath.divide(FixedMath.fromInt((long)(this.baseRgb[i] - rgb[i])), FixedMath.fromInt((long)(frames + 1)));
      }

      this.fadeFrames = frames;
   }

   private final void applyColors(long[] delta) {
      this.deltaRgb = delta;
      this.recomputePalette();
   }

   // one color per trail layer, each darker by deltaRgb
   private final void recomputePalette() {
      // Layer i ends up at base - i * delta per channel, with the value clamped after each step.
      long[] rgb = new long[]{FixedMath.fromInt((long)this.baseRgb[0]), FixedMath.fromInt((long)this.baseRgb[1]), FixedMath.fromInt((long)this.baseRgb[2])};

      for(int i = 0; i < this.palette.length; ++i) {
         this.palette[i][0] = (int)FixedMath.toInt(rgb[0]);
         this.palette[i][1] = (int)FixedMath.toInt(rgb[1]);
         this.palette[i][2] = (int)FixedMath.toInt(rgb[2]);
         rgb = clampColors(rgb, this.deltaRgb);
      }

   }

   /**
    * Returns a new array, so the input is untouched. Each channel is clamped to 0..255 in fixed
    * point, so a negative delta brightens up to 255 at most.
    */
   private static long[] clampColors(long[] rgb, long[] delta) {
      long max = FixedMath.fromInt(255L);
      long[] result = new long[3];

      for(int i = 0; i < 3; ++i) {
         long value;
         if((value = rgb[i] - delta[i]) < 0L) {
            value = 0L;
         }

         if(value > max) {
            value = max;
         }

         result[i] = value;
      }

      return result;
   }

   public final void setDepth(int depth) {
      // With depth zero or below, the single layer is null, so paint neither fills nor draws it;
      // the palette is left as it was.
      if(depth <= 0) {
         this.lineBuffer = new int[1][][];
      } else {
         int[][][] buffer = new int[depth][this.drawSegments.length << 1][2];
         // Old layers carry over as the same arrays up to the smaller count. New layers start at
         // all-zero coordinates until the shift in paint fills them.
         System.arraycopy(this.lineBuffer, 0, buffer, 0, Math.min(depth, this.lineBuffer.length));
         this.lineBuffer = buffer;
         this.palette = new int[depth][3];
         this.recomputePalette();
      }
   }

   /**
    * from and to are the bounce limits in degrees, and equal values make a full-circle spin.
    * spinAngle keeps its current value, and the rotation takes effect on the next paint.
    */
   public final void startSpin(int from, int to, int step) {
      this.spinning = true;
      this.spinMin = from;
      this.spinMax = to;
      this.spinStep = step;
   }

   public final void setAngle(long value) {
      // Returning to ONE while not swinging clears the target but keeps pendingMove set if a scale
      // was active, so the next paint rebuilds the unscaled geometry once.
      if(value == LineSegment.ONE && !this.swinging) {
         this.pendingMove = this.hasTarget;
         this.hasTarget = false;
         this.angle = value;
         return;
      }

      this.pendingMove = true;
      this.hasTarget = true;
      this.angle = value;
   }

   public final void setSwing(long min, long max, long step) {
      // A zero step stops the swing and leaves angle at its last value.
      if(step == 0L) {
         this.swinging = false;
      } else {
         this.swinging = true;
         this.minAngle = min;
         this.maxAngle = max;
         this.angleStep = step;
      }
   }

   /**
    * The push distance after n frames is n * start + step * n(n-1)/2; with start 1 and step 1 the
    * segments sit 1, 3, 6 and 10 units out.
    */
   public final void startPhase(long start, long step) {
      this.phaseStart = start;
      this.phaseStep = step;
      this.phaseElapsed = 0L;
      this.phaseOffsets = new long[this.drawSegments.length][2];
      this.animating = true;

      // unit direction from the origin to each segment's midpoint
      for(int i = 0; i < this.phaseOffsets.length; ++i) {
         LineSegment segment = this.segments[i];
         long[] vector = segment.getVector();
         long[] origin = segment.getOrigin();
         // Midpoint of the untransformed source segment, in fixed point.
         this.phaseOffsets[i][0] = origin[0] + vector[0] / 2L;
         this.phaseOffsets[i][1] = origin[1] + vector[1] / 2L;
         long length;
         if((length = FixedMath.sqrt(FixedMath.multiply(this.phaseOffsets[i][0], this.phaseOffsets[i][0]) + FixedMath.multiply(this.phaseOffsets[i][1], this.phaseOffsets[i][1]))) > 0L) {
            this.phaseOffsets[i][0] = FixedMath.divide(this.phaseOffsets[i][0], length);
            this.phaseOffsets[i][1] = FixedMath.divide(this.phaseOffsets[i][1], length);
         } else {
            this.phaseOffsets[i][0] = 0L;
            this.phaseOffsets[i][1] = 0L;
         }
      }

   }

   /**
    * Segment i fills slots 2i and 2i+1 of layer 0 with its integer endpoints shifted by the
    * offset.
    */
   private final void updateLines(int offsetX, int offsetY) {
      for(int i = 0; i < this.drawSegments.length; ++i) {
         int[] start = this.drawSegments[i].getOriginInt();
         int[] end = this.drawSegments[i].getEndpointInt();
         int index = i << 1;
         this.lineBuffer[0][index][0] = start[0] + offsetX;
         this.lineBuffer[0][index][1] = start[1] + offsetY;
         this.lineBuffer[0][index + 1][0] = end[0] + offsetX;
         this.lineBuffer[0][index + 1][1] = end[1] + offsetY;
      }

   }

   public final LineSegment[] getSegments() {
      // Returns the live array, which the next paint overwrites.
      return this.drawSegments;
   }

   /**
    * Runs the swing, spin, rebuild and scale, rotation and push steps in that order, then records,
    * draws and shifts the trail and advances any fade. Returns false only once a finished fade has
    * emptied every layer.
    */
   public final boolean paint(Graphics graphics, int offsetX, int offsetY) {
      if(this.swinging) {
         // Bounces at the limits: angle 3, step 2 and max 4 clamp to 4 and reverse the step to -2.
         this.angle += this.angleStep;
         if(this.angle <= this.minAngle) {
            this.angle = this.minAngle;
            this.angleStep = 0L - this.angleStep;
         } else if(this.angle >= this.maxAngle) {
            this.angle = this.maxAngle;
            this.angleStep = 0L - this.angleStep;
         }

         this.setAngle(this.angle);
      }

      if(this.spinning) {
         // previousAngle wraps by the same 360 so the crossing test below compares within one
         // frame of reference: 350 plus 20 becomes 10, with previousAngle -10.
         int previousAngle = this.spinAngle;
         this.spinAngle += this.spinStep;
         if(this.spinAngle < 0) {
            previousAngle += 360;
            this.spinAngle += 360;
         } else if(this.spinAngle >= 360) {
            previousAngle -= 360;
            this.spinAngle -= 360;
         }

         // bounce between spinMin and spinMax when a range is set
         if(this.spinMin != this.spinMax) {
            // Limits 30..60 with step 10: going from 55 to 65 crosses 60, so the angle clamps to
            // 60 and the step becomes -10.
            if(this.spinAngle <= this.spinMin && previousAngle > this.spinMin) {
               this.spinAngle = this.spinMin;
               this.spinStep = 0 - this.spinStep;
            } else if(this.spinAngle >= this.spinMax && previousAngle < this.spinMax) {
               this.spinAngle = this.spinMax;
               this.spinStep = 0 - this.spinStep;
            }
         }

         int newAngle = this.spinAngle;
         if(newAngle == 0 && !this.spinning) {
            this.rotating = false;
            this.rotationActive = false;
            this.spinAngle = newAngle;
         } else {
            this.rotationActive = true;
            this.rotating = true;
            this.spinAngle = newAngle;
         }
      }

      // Starting each frame from the source keeps the scale from compounding over frames.
      if((this.hasTarget || this.pendingMove) && (this.pendingMove || this.rotationActive || this.animating)) {
         for(int i = 0; i < this.segments.length; ++i) {
            this.drawSegments[i].copyFrom(this.segments[i]);
            if(this.angle != LineSegment.ONE) {
               this.drawSegments[i].scale(this.angle);
            }
         }
      }

      if(this.rotating && (this.rotationActive || this.pendingMove)) {
         long sin = lookupSin(this.spinAngle);
         int degrees = this.spinAngle;
         // Cosine is the sine a quarter turn later, so 300 degrees reads sin(30).
         long cos = degrees < 270?lookupSin(degrees + 90):lookupSin(degrees - 270);

         for(int i = 0; i < this.segments.length; ++i) {
            // With a target, the rotation applies to the copy that was just scaled; otherwise it
            // starts from the source. Either way the angle does not accumulate.
            if(!this.hasTarget) {
               this.drawSegments[i].copyFrom(this.segments[i]);
            }

            this.drawSegments[i].rotate(sin, cos);
         }
      }

      if(this.animating) {
         // phaseElapsed is the total push distance, and phaseStart is the distance added this
         // frame.
         this.phaseElapsed += this.phaseStart;
         this.phaseStart += this.phaseStep;

         for(int i = 0; i < this.segments.length; ++i) {
            // Only a frame without scale or spin needs a fresh copy here; otherwise the push lands
            // on the already transformed segments.
            if(!this.hasTarget && !this.rotating) {
               this.drawSegments[i].copyFrom(this.segments[i]);
            }

            long[] origin = this.drawSegments[i].getOrigin();
            this.drawSegments[i].setOrigin(origin[0] + FixedMath.multiply(this.phaseOffsets[i][0], this.phaseElapsed), origin[1] + FixedMath.multiply(this.phaseOffsets[i][1], this.phaseElapsed));
         }
      }

      // Spin sets rotationActive again each frame it runs, so clearing it here stops rotation
      // rebuilds once spinning ends.
      this.pendingMove = false;
      this.rotationActive = false;
      this.boundsDirty = true;
      // Layer 0 is null after a finished fade or setDepth(0), so this frame records nothing new.
      if(this.lineBuffer[0] != null) {
         this.updateLines(offsetX, offsetY);
      }

      // draw from the oldest trail layer to the newest
      for(int layer = this.lineBuffer.length - 1; layer >= 0; --layer) {
         if(this.lineBuffer[layer] != null) {
            int[] color = this.palette[layer];
            int[][] points = this.lineBuffer[layer];
            graphics.setColor(color[0], color[1], color[2]);

            // Each consecutive pair of points is one segment.
            for(int j = 0; j < points.length - 1; j += 2) {
               graphics.drawLine(points[j][0], points[j][1], points[j + 1][0], points[j + 1][1]);
            }
         }
      }

      // shift each layer one step back in the trail
      int emptyLayers = 0;

      for(int layer = this.lineBuffer.length - 1; layer > 0; --layer) {
         if(this.lineBuffer[layer - 1] != null) {
            // Values are copied into existing arrays, going from the last layer down so that each
            // source is read before it is overwritten. A null predecessor nulls this layer, which
            // is how an emptied trail drains.
            for(int j = 0; j < this.lineBuffer[layer - 1].length; ++j) {
               System.arraycopy(this.lineBuffer[layer - 1][j], 0, this.lineBuffer[layer][j], 0, 2);
            }
         } else {
            this.lineBuffer[layer] = null;
            ++emptyLayers;
         }
      }

      // With 3 layers, the trail drains over two frames after layer 0 is cut, and the third frame
      // finds both older layers null and returns false. With 1 layer, it returns false on the
      // first paint that starts with fadeFrames at 0.
      if(emptyLayers == this.lineBuffer.length - 1 && this.fadeFrames == 0) {
         return false;
      } else {
         if(this.fadeFrames > 0) {
            // One fade step per frame on the fixed-point color, copied back into the int base.
            this.currentRgb = clampColors(this.currentRgb, this.fadeStep);
            this.baseRgb[0] = (int)FixedMath.toInt(this.currentRgb[0]);
            this.baseRgb[1] = (int)FixedMath.toInt(this.currentRgb[1]);
            this.baseRgb[2] = (int)FixedMath.toInt(this.currentRgb[2]);
            // The palette gap must be recomputed because the base moved toward the saved end
            // color.
            this.setEndColor(this.savedRgb);
            this.recomputePalette();
            this.fadeFrames--;
         } else if(this.fadeFrames == 0) {
            // Cutting the newest layer lets the existing frames scroll out over the next paints.
            this.lineBuffer[0] = null;
         }

         return true;
      }
   }

   public final int[] getBounds() {
      // Returns the shared array, which the next recompute overwrites.
      if(this.boundsDirty) {
         this.updateBounds();
      }

      return this.boundsInt;
   }

   public final long[] getBoundsLong() {
      if(this.boundsDirty) {
         this.updateBounds();
      }

      return this.boundsLong;
   }

   // union of all segment bounds as x, y, width, height
   private final void updateBounds() {
      // Needs at least one segment. Bounds [0,0,10,5] and [5,2,10,10] merge to left 0, right 15,
      // top 0, bottom 12, giving [0,0,15,12].
      System.arraycopy(this.drawSegments[0].getBounds(), 0, this.boundsLong, 0, 4);

      for(int i = 1; i < this.drawSegments.length; ++i) {
         long[] bounds = this.drawSegments[i].getBounds();
         long left = this.boundsLong[0] < bounds[0]?this.boundsLong[0]:bounds[0];
         long right = this.boundsLong[0] + this.boundsLong[2] > bounds[0] + bounds[2]?this.boundsLong[0] + this.boundsLong[2]:bounds[0] + bounds[2];
         long top = this.boundsLong[1] < bounds[1]?this.boundsLong[1]:bounds[1];
         long bottom = this.boundsLong[1] + this.boundsLong[3] > bounds[1] + bounds[3]?this.boundsLong[1] + this.boundsLong[3]:bounds[1] + bounds[3];
         this.boundsLong[0] = left;
         this.boundsLong[1] = top;
         this.boundsLong[2] = right - left;
         this.boundsLong[3] = bottom - top;
      }

      this.boundsInt[0] = (int)FixedMath.toInt(this.boundsLong[0]);
      this.boundsInt[1] = (int)FixedMath.toInt(this.boundsLong[1]);
      this.boundsInt[2] = (int)FixedMath.toInt(this.boundsLong[2]);
      this.boundsInt[3] = (int)FixedMath.toInt(this.boundsLong[3]);
      this.boundsDirty = false;
   }

   static {
      for(int i = 0; i < 90; ++i) {
         long degrees = FixedMath.fromInt((long)i);
         sinTable[i] = FixedMath.sin(LineSegment.toRadians(degrees));
      }

      // Set to exactly one rather than computed, so 90 and 270 degrees give exact values.
      sinTable[90] = FixedMath.fromInt(1L);
   }
}
