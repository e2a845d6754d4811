/*
 * Mutable record of one drink: id, name, alcohol content, size, image string and editable flag,
 * each with a plain getter and setter. Unset fields default to id -1, empty strings, zero numbers
 * and editable true; toString prints every field for logs.
 */
package com.altevel.altevel;

public class Drink{
  /**
   * Neither constructor sets the id, so it stays -1 until setId is called.
   */
  private long mId = -1;
  private String mName = "";
  private double mAlcoholContent = 0;
  private double mSize = 0;
  private String mImage = "";
  private boolean mEditable = true;
  
  public Drink(){}
  
  /**
   * Goes through the setters and leaves id and editable at their defaults.
   */
  public Drink(String name, double alcoholContent, double size, 
      String image){
    this.setName(name);
    this.setAlcoholContent(alcoholContent);
    this.setSize(size);
    this.setImage(image);
  }

  @Override
  public String toString(){
    return  "id="               + this.getId()               +
            ", name="           + this.getName()             + 
            ", alcoholContent=" + this.getAlcoholContent()   +
            ", size="           + this.getSize()             +
            ", image="          + this.getImage()            +
            ", editable="       + this.isEditable();
  }
  
  public void setId(long mId) {
    this.mId = mId;
  }

  public long getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public void setName(String mName) {
    this.mName = mName;
  }

  public double getAlcoholContent() {
    return mAlcoholContent;
  }

  public void setAlcoholContent(double mAlcoholContent) {
    this.mAlcoholContent = mAlcoholContent;
  }

  public double getSize() {
    return mSize;
  }

  public void setSize(double mSize) {
    this.mSize = mSize;
  }

  public String getImage() {
    return mImage;
  }

  public void setImage(String mImage) {
    this.mImage = mImage;
  }

  public boolean isEditable() {
    return mEditable;
  }

  public void setEditable(boolean mEditable) {
    this.mEditable = mEditable;
  }
}
