/*
 * Holds one map entity's position, flags and animation identity, placing it on a Layer and handing
 * per-frame update and drawing to a View. Grid coordinates are multiplied by 16 to get pixel
 * positions, and cellX and cellY are derived back from them when a layer is set. Group and variant
 * together select state.id, and any change to either resets the frame counters. setPixels must run
 * before moveTo, because moveTo first writes tileIndex into the pixels grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean visible;
    public int pixelX, pixelY, width, height;
    public byte[] pixels;
    public int id;
    public Object[] slots;
    public boolean paused;
    public String name, label;
    public byte kind, group, baseType, stateIndex, previousState, mode, facing, animFrame, animSpeed, frameIndex, animTimer, step;
    public boolean hidden, locked, moving, hasTarget, enabled, persistent, flipped, dead, solid;
    public short cellX, cellY, frameWidth, frameHeight, column, row, anchorX, anchorY, offsetX, offsetY, health, tileIndex;
    public ItemRef state;
    public RingBuffer controller;
    private View view;
    private byte variant;
    private Layer layer;

    public Actor(int id, String name, int x, int y, byte type, byte state, byte kind, byte animSpeed, View view, String label, Layer layer, RingBuffer controller, byte mode, Object[] slots) {
        // Created first because setGroup, setPhase and setView below all write state.id through
        // onTypeChanged.
        this.state = new ItemRef();
        this.visible = true;
        this.paused = false;
        this.enabled = true;
        this.step = 1;
        this.persistent = true;
        this.id = id;
        this.name = name;
        this.pixelX = x * 16;
        this.pixelY = y * 16;
        this.baseType = type;
        this.setGroup(type);
        this.setPhase(state);
        this.setView(view);
        // For the "1*1*1" view type the speed bytes are kept as given; for others they are indexes
        // into FrameTable, so they must lie within its arrays.
        if (view.type.equals("1*1*1")) {
            this.kind = kind;
            this.animSpeed = animSpeed;
        } else {
            this.kind = FrameTable.moveSpeeds[kind];
            this.animSpeed = FrameTable.animSpeeds[animSpeed];
        }

        this.label = label;
        this.setLayer(layer);
        this.setController(controller);
        this.mode = mode;
        this.slots = slots;
        this.layer = layer;
    }

    public final void setPixels(int w, int h, byte[] px) {
        this.width = w;
        this.height = h;
        this.pixels = px;
        this.layer.place(this);
    }

    /**
     * Cell coordinates come from the current pixel position, so pixelX and pixelY must already be
     * set; pixelX 48 gives cellX 3.
     */
    public final void setLayer(Layer layer) {
        this.layer = layer;
        this.cellX = (short) (this.pixelX / 16);
        this.cellY = (short) (this.pixelY / 16);
        this.animFrame = 0;
    }

    public final void setController(RingBuffer controller) {
        this.controller = controller;
        this.moving = false;
    }

    public final void setView(View view) {
        this.view = view;
        this.onTypeChanged();
    }

    public final void setState(int state) {
        this.hasTarget = true;
        this.stateIndex = (byte) state;
        this.previousState = this.baseType;
    }

    public final void writeTile() {
        // Stores tileIndex in the grid at (column, row), with width as the row stride.
        this.pixels[this.row * this.width + this.column] = (byte) this.tileIndex;
    }

    /**
     * The tile is written at the old column and row before the position changes and the layer
     * re-places the actor.
     */
    public final void moveTo(int x, int y, byte type) {
        this.writeTile();
        this.pixelX = x * 16;
        this.pixelY = y * 16;
        this.layer.place(this);
        this.baseType = type;
        this.setGroup(type);
    }

    public final void kill() {
        this.dead = true;
    }

    /**
     * state.id packs group and variant: group 2 with variant 1 gives 201, and with group in 0..3
     * and variant in 0..1 the ids fall between 0 and 301.
     */
    private void onTypeChanged() {
        this.state.id = this.group * 100 + this.variant;
        this.frameIndex = 0;
        this.step = 1;
    }

    /**
     * Out-of-range or unchanged values are ignored, so an actor built with type 0 never reaches
     * onTypeChanged here, since group starts at 0; the later setView call in the constructor
     * covers that case.
     */
    public final void setGroup(byte group) {
        if (group != this.group && group >= 0 && group < 4) {
            this.group = group;
            this.onTypeChanged();
        }
    }

    public final void setPhase(byte phase) {
        if (phase != this.variant && phase >= 0 && phase < 2) {
            this.variant = phase;
            this.onTypeChanged();
        }
    }

    public final void update() {
        if (this.persistent && this.layer != null) {
            this.layer.refresh(this);
        }
        if (this.view != null) {
            this.view.update(this);
        }
    }

    /**
     * The screen point is cx and cy plus the pixel position plus the drawing offset.
     */
    public final void draw(Graphics g, int cx, int cy) {
        if (this.visible && this.view != null) {
            this.view.draw(g, cx + this.pixelX + this.offsetX, cy + this.pixelY + this.offsetY, this);
        }
    }
}
