/*
 * Pages of glyph codes are shown in a paged reader. loadLevel reads a whole page file into
 * levelData. buildLineTable then wraps it into lineOffsets at word breaks using the renderer's
 * advance widths and reserves rows for embedded images. renderPage draws the rows from firstLine
 * into an off-screen buffer, laying text out from the right edge leftwards, and paint only copies
 * that buffer. Almost all state is static and shared by these steps, including scratch counters
 * such as drawHeight and drawWidth that hold unrelated values in different methods. Keys scroll,
 * change page, cycle style or theme and save the position; searchFor scans the page files in order
 * and highlights the next match.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class ReaderCanvas extends Canvas {
    public static int maxTheme = 4; // from 0 to 4
	public static TileRenderer renderer;

	/**
	 * Whole current page file. Row starts begin at offset 1, so byte 0 is never shown as text, and
	 * the last byte only serves as the end offset of the final row.
	 */
	private byte[] levelData;
	private int[] lineOffsets;

	private static Image titleImage;
	private static Image pictureImage; // inserted picture

	/**
	 * Scratch row buffer of 128 entries: renderPage fills it from index 1 with one row's codes,
	 * buildLineTable from index 0 with title digits, so a row may hold at most 127 codes.
	 */
	private static int[] lineCodes;
	
    /**
     * Stream of the page held in levelData; loadLevel closes it before opening the next one.
     */
    private static InputStream levelStream;
    /**
     * Separate stream used only by the search; it stays open between searchSequence calls so that
     * * resumes right after the previous hit.
     */
    private static InputStream searchStream;
    /**
     * levelData offset of the first visible text row. It is saved to the record store, and
     * buildLineTable uses it to pick firstLine again after a rewrap.
     */
    private static int topOffset;
    private static int levelNumber;
    /**
     * Page the search stream is currently reading; it drives the progress bar and must equal
     * levelNumber for renderPage to highlight.
     */
    private static int pageNumber;
    private static Displayable returnScreen;
// 画布 //
    private static Graphics bufferGraphics;
    private static Image bufferImage;

    /**
     * Rows that fit in contentHeight, lowered to lineTotal on short pages.
     */
    public static int visibleLines;
    public static int styleIndex;
    
    private static RecordStore positionStore;

	/**
	 * True only for the one renderPage that shows a search hit. While it is set, drawProgress
	 * redraws the bar without the icon and black track.
	 */
	private static boolean highlighting = false;
	/**
	 * 1-based count of bytes read from the current search page; at a hit it is moved back to the
	 * first matched byte.
	 */
	private static int matchPosition;
	private static int matchIndex;
	private static int matchLength;
	/**
	 * Normally the pattern length. At a hit it briefly holds the matched span length, skipped
	 * codes included, for renderPage. Zero means no search has run yet.
	 */
	private static int matchCount = 0;
	private static int[] matchCodes;
	/**
	 * Shared scratch state for rendering and wrapping. For example, drawHeight is a loop index in
	 * several methods and drawWidth is both a width and a row-skip count.
	 */
	private static int srcIndex, lineIndex, firstLine;
    private static int highlightCounter, wordIndex, spaceCount, spaceExtra,
    spaceRemainder, currentCode, drawY, drawX, codeCount,
    lineWidthSum, drawHeight, drawWidth, lineTotal, 
    screenWidth, screenHeight,
            contentWidth, contentHeight;

    public ReaderCanvas() {
            setFullScreenMode(true);
            levelStream = null;
            lineCodes = new int[128];
            screenWidth = GameConfig.screenWidth;
            screenHeight = GameConfig.screenHeight;
            bufferImage = Image.createImage(screenWidth, screenHeight); // off-screen buffer, copied to the canvas in paint
            bufferGraphics = bufferImage.getGraphics();
            renderer = new TileRenderer();
            topOffset = 1;
			// Index 0 is unused. A positive entry is the levelData offset where a text line
			// starts. A negative entry -(id*1000 + y) marks an image row that continues from pixel
			// y of image "/i<id>.bin". After building, lineOffsets[lineTotal] holds
			// levelData.length - 1, the page's closing 0 byte.
			lineOffsets = new int[4096]; // start of each line in levelData
    }

	/**
	 * Reopens the saved level and offset, or level 1 at offset 1 when the store does not hold
	 * exactly two records.
	 */
	public final void resume(Displayable returnScreen) {
            ReaderCanvas.returnScreen = returnScreen;
            try {
                topOffset = 1;
                levelNumber = 1;

                positionStore = RecordStoreHelper.openStore("Position");
                // If the store cannot be opened the helper returns null and getRecordCount yields
                // 0, so the defaults stand.
                if (RecordStoreHelper.getRecordCount(positionStore) == 2) {
                    // A record that cannot be read comes back as an empty string; parseInt then
                    // throws, and the catch below skips openLevel, so the current screen stays.
                    levelNumber = Integer.parseInt(RecordStoreHelper.getRecord(positionStore, 1));
                    topOffset = Integer.parseInt(RecordStoreHelper.getRecord(positionStore, 2));
                }

                RecordStoreHelper.closeStore(positionStore);
                openLevel(levelNumber);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
	}

	/**
	 * Starts the given level at its first byte. If loading throws, the error is printed and the
	 * current screen is not changed.
	 */
	public final void showLevel(int level, Displayable returnScreen) {
            ReaderCanvas.returnScreen = returnScreen;
            try {
                levelNumber = level;
                topOffset = 1;
                openLevel(levelNumber);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
	}

	/**
	 * Draws the 48x48 /w.bin image centred in the buffer and pushes it to the screen before a slow
	 * rewrap; serviceRepaints makes the pending paint run before returning.
	 */
	private void drawLoading() throws IOException {
		bufferGraphics.drawImage(Image.createImage("/w.bin"),
				(screenWidth - 48) / 2, (screenHeight - 48) / 2,
				Graphics.TOP | Graphics.LEFT);
		repaint();
		serviceRepaints(); // trigger a repaint event
	}

    /**
     * Only copies the buffer; all drawing happens in renderPage, drawLoading and drawProgress.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

// 畫進度 //
    private static void drawProgress(Graphics g) {
        // Draws the search progress. The icon and black track are drawn only while highlighting is
        // false, which is the case for the first call of a search; later calls only extend the
        // bar.
        if (!highlighting) {
        try {
            g.drawImage(Image.createImage("/s.bin"),
                            (screenWidth - 48) / 2, (screenHeight - 48) / 2,
                            Graphics.TOP | Graphics.LEFT);
        } catch (IOException exception) {
        }

        g.setColor(0);
        g.fillRect((screenWidth - 48) / 2, screenHeight / 2 + 24, 48, 4);
        }
        // Bar width is 46 * pageNumber / lastLevel, multiplied first so integer division keeps
        // small fractions; page 10 of 40 gives 460 / 40 = 11 pixels.
        g.setColor(Theme.lightColor);
        g.fillRect((screenWidth - 48) / 2 + 1, screenHeight / 2 + 25,
                   46 * pageNumber / GameConfig.lastLevel, 2);
    }

// 畫頁 //
	private void renderPage() {
            // Redraws the whole buffer: the frame, the cached title band, then rows from firstLine
            // until visibleLines rows are used, then the scrollbar, and finally pushes the buffer
            // to the screen.
            bufferGraphics.drawImage(Theme.frameImage, 0, 0, 0);
		bufferGraphics.drawImage(titleImage, 0, 0, 0);

            lineIndex = firstLine;
            drawY = Theme.bandHeight;
            srcIndex = 1;
			// A text row at the top becomes the new topOffset, so a later save or rewrap keeps
			// this screen; an image continuation row leaves topOffset unchanged.
			if (lineOffsets[lineIndex] > 0) {
                                srcIndex = lineOffsets[lineIndex]; // 從第一個座標開始顯示
                                topOffset = srcIndex;
			}

            // An image can advance lineIndex by several rows at once, so the loop may end more
            // than one row past visibleLines; the image height is clipped to the content area
            // beforehand.
            do {
                // For text rows highlightCounter starts at the row's offset and is pre-incremented
                // for each glyph, which gives the glyph read from levelData[k] the value k + 1,
                // the same 1-based numbering as matchPosition.
                if (lineOffsets[lineIndex] > 0) {
                                highlightCounter = srcIndex = lineOffsets[lineIndex]; // 單字的座標位置
				}

                        // A row is an image row if its entry is a negative continuation marker or
                        // if its text starts with code 253; adding 256 maps the signed byte to
                        // 0..255 for the comparison.
                        if (lineOffsets[lineIndex] < 0 | levelData[srcIndex] + 256 == 253) //判斷是否是插入圖片信息記號
                        {
				try {
					// Code 253 is followed by an image id byte; the image is drawn from its top
					// and cut to the pixels left above the bottom band.
					if (levelData[srcIndex] + 256 == 253) {
                                            pictureImage = Image.createImage(new StringBuffer().append(
                                                        "/i").append(Integer.toString(levelData[++srcIndex])).
                                                        append(".bin").toString());
						drawHeight = pictureImage.getHeight();
                                                // Example: contentHeight 200, bandHeight 20 and
                                                // drawY 180 leave 200 - 180 + 20 = 40 pixels, so a
                                                // 64-pixel image is drawn 40 pixels tall.
                                                drawHeight = drawHeight > contentHeight - drawY + Theme.bandHeight ? (contentHeight -
                                                        drawY + Theme.bandHeight) : drawHeight;
						drawWidth = (contentWidth > pictureImage.getWidth() ? pictureImage.getWidth()
								: contentWidth);
                                                // Centred in the content area, which starts
                                                // sideMargin + gap from the left, the same strip
                                                // that buildLineTable removes from contentWidth.
                                                drawX = (contentWidth - drawWidth) / 2 + Theme.sideMargin +
                                                        Theme.gap;
                                                bufferGraphics.drawRegion(pictureImage, 0, 0, drawWidth,
                                                                drawHeight, Sprite.TRANS_NONE, drawX, drawY,
                                                                0);

						// srcIndex was pre-incremented onto the id byte; this step moves it past
						// the id.
						srcIndex++;
					} else {
                                            // Continuation row: value / 1000 is the image id and
                                            // value % 1000 the first pixel row still to show. For
                                            // example, -3048 is image 3 from pixel row 48, so
                                            // drawHeight starts as height - 48.
                                            pictureImage = Image.createImage(new StringBuffer().append(
                                                        "/i").append(Integer.toString( -lineOffsets[lineIndex] /
                                                1000)).append(".bin").toString());
                                            drawHeight = pictureImage.getHeight() - ( -lineOffsets[lineIndex] %
                                                    1000); //只顯示還沒有顯示完全的圖片
                                            drawHeight = (drawHeight > contentHeight - drawY +
                                                    Theme.bandHeight ? (contentHeight - drawY +
                                                    Theme.bandHeight) : drawHeight);
						drawWidth = (contentWidth > pictureImage.getWidth() ? pictureImage.getWidth()
								: contentWidth);
                                                drawX = (contentWidth - drawWidth) / 2 + Theme.sideMargin +
                                                        Theme.gap;
                                                bufferGraphics.drawRegion(pictureImage, 0,  -lineOffsets[lineIndex] % 1000,
                                                        drawWidth, drawHeight, Sprite.TRANS_NONE,
                                                        drawX, drawY, 0);
					}

                                        // Skips drawn height / lineHeight + 1 rows, the same count
                                        // that buildLineTable reserved. Example: 40 pixels at
                                        // lineHeight 16 skip 3 rows and move drawY down by 48.
                                        drawWidth = drawHeight / renderer.lineHeight + 1; // 這個值是要跳過圖片佔據的行
                                        lineIndex += drawWidth;
                                        drawY += drawWidth * renderer.lineHeight;
                                        pictureImage = null;
                                } catch (Exception exception) {
                                        // A picture that fails takes one blank row, so the
                                        // loop still moves on.
                                        lineIndex++;
                                        drawY += renderer.lineHeight;
				}
			} else { // text collation
                                // Text is laid out right to left: drawX starts at the right margin
                                // and moves left by each glyph's advance before the glyph is
                                // drawn.
                                drawX = screenWidth - Theme.sideMargin;
				spaceCount = 0;
                                // Row length is the distance to the next row's start; for the last
                                // row, the end offset stored at lineOffsets[lineTotal] serves as
                                // that start.
                                codeCount = lineOffsets[lineIndex + 1] - srcIndex;
                                lineWidthSum = 0;
                spaceExtra = 0;
                spaceRemainder = 0;
				// First pass: copies the row into lineCodes[1..codeCount] as 0..255 values, counts
				// code 151 and sums the advances.
				for (drawHeight = 1; codeCount >= drawHeight; drawHeight++) {
                                        currentCode = levelData[srcIndex++]; // bytecode
                                        if ((currentCode) < 0) currentCode += 256;
                                        if (currentCode == 151) spaceCount++;
                                        lineCodes[drawHeight] = currentCode;
                                        lineWidthSum += renderer.advance[currentCode]; // 總的
				}

                                // Justifies rows that did not end with code 255. If a row has at
                                // least two 151 codes, its last code (the 151 it was wrapped
                                // after) is dropped, and the free width is spread over the
                                // remaining ones. Example: 23 free pixels over 4 gaps give 5 each,
                                // plus 1 more on the first 3.
                                if (spaceCount > 1 && currentCode != 255) {
					spaceCount--;
					codeCount--;
                                        lineWidthSum -= renderer.advance[151];
                                        spaceExtra = (contentWidth - lineWidthSum) / spaceCount;
                                        spaceRemainder = (contentWidth - lineWidthSum) % spaceCount;
				}

				for (drawHeight = 1; codeCount >= drawHeight; drawHeight++) {
                                        drawWidth = drawX;
                                        drawX -= renderer.advance[lineCodes[drawHeight]];

					if (lineCodes[drawHeight] == 151) {
                                                drawX -= spaceExtra;
                                                if (spaceRemainder-- > 0) drawX--;
					}

                                        // Highlights only on the page where the search stopped.
                                        // The fill spans from the glyph's left edge to the
                                        // previous drawX, so justification gaps inside the match
                                        // are covered as well.
                                        if (highlighting && levelNumber == pageNumber && ++highlightCounter >=
                                                matchPosition && highlightCounter < matchPosition +
                                                matchCount) {
                                            bufferGraphics.setColor(Theme.lightColor);
                                            bufferGraphics.fillRect(drawX, drawY, drawWidth - drawX,
                                                                    renderer.lineHeight);
					}

                                        renderer.drawGlyph(bufferGraphics, lineCodes[drawHeight], drawX, drawY);
				}

                                drawY += renderer.lineHeight;
                                lineIndex++;
			}
		} while (lineIndex - firstLine < visibleLines);

		// Clearing here limits the highlight to this one render; the next key redraws without it.
		highlighting = false;

                // Shown only when rows exceed the screen. Rows run from 1 to lineTotal - 1, so
                // both sizes scale by contentHeight / (lineTotal - 1), with a 6-pixel minimum
                // thumb. Example: 10 visible of 41 rows and contentHeight 200 give a thumb of 10 *
                // 200 / 40 = 50, and firstLine 21 places it at 20 * 200 / 40 = 100.
                if (visibleLines < lineTotal) {
                    int thumbHeight = visibleLines * contentHeight /
                            (lineTotal - 1);
				if (thumbHeight < 6) thumbHeight = 6;
                    int thumbOffset = (firstLine - 1) * contentHeight /
                            (lineTotal - 1);
                    // Track colour is backColor with 0x11 taken off each RGB channel.
                    bufferGraphics.setColor(Theme.backColor -
                                            0x00111111);
                    bufferGraphics.fillRect(
						Theme.sideMargin,
						Theme.bandHeight, 2, contentHeight);
                    bufferGraphics.setColor(Theme.darkColor);
                    bufferGraphics.fillRect(Theme.sideMargin, Theme.bandHeight +
						thumbOffset, 2, thumbHeight);
				}

		repaint();
		serviceRepaints(); // trigger a repaint event
	}

// 算行數 //
	private void buildLineTable() throws IOException {
		// create title;

		titleImage = null;
                // Rebuilds the title band from the top strip of the frame, then wraps the page.
                // This must run after any change of font, theme or levelData, because renderPage
                // reads titleImage, lineOffsets, lineTotal and the content sizes set here.
                titleImage = Image.createImage(screenWidth, Theme.bandHeight);
		titleImage.getGraphics().drawRegion(Theme.frameImage, 0, 0,
                        screenWidth, Theme.bandHeight, Sprite.TRANS_NONE,
				0, 0, 0);

                // Only level numbers 1..lastLevel get a number in the title. Codes 162..171 are the
                // digits 0..9.
                if (levelNumber > 0 && levelNumber < GameConfig.lastLevel + 1) {
			int number = levelNumber;
			// digits of the level number, last digit first
			for (codeCount = -1, lineWidthSum = 0;
					number != 0; number /= 10) {
				int digitCode = number % 10 + 162;
				lineCodes[++codeCount] = digitCode;
				lineWidthSum += renderer.advance[digitCode];
			}
            // drawX is the right edge of the number when it is centred, half its width to the
            // right of the middle.
            drawX = screenWidth / 2 + lineWidthSum / 2;
		    renderer.drawClipped(titleImage.getGraphics(), lineCodes, codeCount,
						drawX, (Theme.bandHeight - renderer.lineHeight) / 2,
					drawX);
		}
        // Content width excludes both side margins and the gap; visibleLines counts whole rows
        // between the top and bottom bands.
        contentWidth = screenWidth - 2 * Theme.sideMargin - Theme.gap;
        contentHeight = screenHeight - 2 * Theme.bandHeight;
        visibleLines = contentHeight / renderer.lineHeight;
        // Row and byte indexes start at 1, leaving lineOffsets[0] and levelData[0] out of the
        // layout.
        lineIndex = 1;
        srcIndex = 1;
		// calculate lines table

		do {

            lineOffsets[lineIndex++] = srcIndex;
            // wordIndex 1 means no 151 has been seen in this row yet. A row that overflows without
            // one therefore gives back codeCount - 1 codes and keeps only its first code.
            wordIndex = 1;
            codeCount = 0;
            lineWidthSum = 0; // 整個行的寬度
			do {
                // The row holding topOffset becomes firstLine, so a rewrap after a font or theme
                // change keeps the same text at the top.
                if (srcIndex == topOffset) {
                    firstLine = lineIndex - 1;
				}

                codeCount++;
                if ((currentCode = levelData[srcIndex++]) < 0) currentCode += 256;
                // Records the 1-based position of the latest 151 in the row as the wrap point.
                if (currentCode == 151) {
                    wordIndex = codeCount;
				} else if (currentCode == 253) { // 插入圖形
                    
                                // Reserves height / lineHeight + 1 rows: this row holds the 253
                                // code, and each following row gets a marker for pixel row n *
                                // lineHeight. Example: height 40 at lineHeight 16 gives 3 rows,
                                // with markers -(id*1000+16) and -(id*1000+32). The break ends the
                                // row without adding any width.
                                byte imageId = levelData[srcIndex++];
                                Image image = Image.createImage(new StringBuffer().append("/i").append(Integer.toString(imageId)).append(".bin").toString());
					int rows = image.getHeight() / renderer.lineHeight + 1;
                                for (drawHeight = 1; drawHeight < rows; drawHeight++) {
                                                lineOffsets[
								lineIndex++] = -(imageId * 1000 + drawHeight
                                                * renderer.lineHeight);
					}

					break;
				}

                lineWidthSum += renderer.advance[currentCode];

                // On overflow srcIndex moves back to just after the last 151 (row start +
                // wordIndex), so the word that did not fit starts the next row.
                if (contentWidth < lineWidthSum) { // 只能單詞換行
                    srcIndex -= codeCount - wordIndex;
					break;
				}
            
            } while (currentCode != 255); // 換行
        } while (srcIndex < levelData.length - 1);

        // lineTotal is one past the last row; the end offset stored there lets renderPage compute
        // the last row's length.
        lineTotal = lineIndex;
        lineOffsets[lineTotal] = levelData.length - 1;

        if (lineTotal < visibleLines) visibleLines = lineTotal;

        // Pulls firstLine back so the last screen is full. Example: lineTotal 41 and visibleLines
        // 10 cap firstLine at 31, showing rows 31..40.
        if (firstLine + visibleLines > lineTotal) {
            firstLine = lineTotal - visibleLines;
		}
	}

// 載入文件 //
    private void loadLevel(int level) throws IOException {
            
		// levelNumber follows whatever page is loaded, including search hits on other pages.
		levelNumber = level;

			if (levelStream != null) {
                            levelStream.close();
			}

                        // Closes the previous stream first, then reads all bytes reported by
                        // available(), over as many reads as the stream needs.
                        levelStream = getClass().getResourceAsStream(new StringBuffer().append("peb").append(level).append(".bin").toString());
		levelData = null;
			levelData = new byte[levelStream.available()];
                        new DataInputStream(levelStream).readFully(levelData);
			// Wraps straight after loading, so lineOffsets matches the new levelData before any
			// render.
			buildLineTable();
	}

// 打開文件 //
    private void openLevel(int level) throws IOException {
            // Load, draw into the buffer, then show this canvas; an exception from loading leaves
            // the current screen in place.
            loadLevel(level);
            renderPage();
            PMM.display.setCurrent(this);
	}

// 搜索 //
	private void searchSequence() {
		// A matchCount of 0 means no search has been started, so * opens a MenuCanvas instead of
		// searching.
		if (matchCount == 0) {
            PMM.display.setCurrent(new MenuCanvas(returnScreen));
		} else {
			try {
                // Drawn before highlighting is set, so the icon and track appear once per call.
                drawProgress(bufferGraphics);
				repaint();
				serviceRepaints();
				highlighting = true;
				// Continues wherever searchStream stopped, so each call finds the next hit after
				// the previous one.
				do {
                    currentCode = searchStream.read();
                    matchPosition++;

					// A 0 byte ends a page file. The next page's stream is opened and the counter
					// restarts; past lastLevel, pageNumber is left at lastLevel + 1 and the outer
					// loop ends.
					if (currentCode == 0) {
                                            if (++pageNumber <= GameConfig.lastLevel) {
                                                searchStream.close();
                                                searchStream = (getClass()).getResourceAsStream(new StringBuffer().append(GameConfig.pagePrefix).append(pageNumber).append(".bin").toString());
                                                drawProgress(bufferGraphics);
                                                repaint();
                                                serviceRepaints();
                                            }
                                            matchPosition = 0;
                    } else while (currentCode == matchCodes[0]) {
                                            // Loops, so a failed partial match's last byte is
                                            // tried as a new start.
                                            matchIndex = 0;
                                            matchLength = 0;
						// Extends the match. Codes 125..136 and 85..88 are passed over without
						// using up a pattern position, and any other code must equal the next
						// pattern code. matchLength counts every byte read, skipped ones included.
						do {
                                currentCode = searchStream.read();
                        matchPosition++;
							matchLength++;
                            } while ((currentCode >= 125 && currentCode <= 136)
                                             || (currentCode >= 85 && currentCode <= 88)
                                             || (++matchIndex < matchCount && currentCode == matchCodes[matchIndex]));
						// A 0 byte inside a partial match ends the page in the same way and drops
						// the partial match.
						if (currentCode == 0) {
                                            if (++pageNumber <= GameConfig.lastLevel) {
                                                searchStream.close();
                                                searchStream = (getClass()).getResourceAsStream(new StringBuffer().append(GameConfig.pagePrefix).append(pageNumber).append(".bin").toString());
                                                drawProgress(bufferGraphics);
                                                repaint();
                                                serviceRepaints();
                                            }
                                            matchPosition = 0;
                    } else if (matchIndex == matchCount) {
                                            // matchPosition is moved back to the first matched
                                            // byte, and matchCount is set to the span for
                                            // renderPage; both are restored afterwards so the scan
                                            // can resume. Example: pattern A B in A B X, with A at
                                            // position p, exits on X with matchLength 2, so
                                            // positions p and p+1 are highlighted.
                                            matchPosition -= matchLength;
                                            matchCount = matchLength;
							// Loads the hit's page only if it is not already in levelData;
							// loadLevel also rewraps it.
							if (levelNumber != pageNumber) {
                                                loadLevel(pageNumber);
							}
                                            findLineFor(matchPosition);
							renderPage();
                                            matchPosition += matchLength;
                                            matchCount = matchCodes.length;
							return;
						}
					}
                } while (pageNumber <= GameConfig.lastLevel);
                // No further match on any page up to lastLevel.
                highlighting = false;
                PMM.display.setCurrent(new ResultCanvas(new MenuCanvas(PMM.game), MenuCanvas.notFoundCodes));
			} catch (Exception exception) {
			}
		}
	}

//搜索关键词  //
	public final void searchFor(int[] codes, int length,
            Displayable screen) {
            // The first length codes are copied, so later changes to the caller's array do not
            // affect the search.
            returnScreen = screen;
            matchCodes = null;
            matchCodes = new int[length];

            System.arraycopy(codes, 0, matchCodes, 0, length);
		try {
                // Closing throws when no search stream exists yet, and that is ignored.
                searchStream.close();
		} catch (Exception exception) {
		}

                // Every new search restarts at page 1, position 0.
                searchStream = (getClass()).getResourceAsStream(
                                GameConfig.pagePrefix + "1.bin");
                pageNumber = 1;
                matchPosition = 0;
                matchCount = length;

                PMM.display.setCurrent(this);
		try {
			searchSequence();
            } catch (Exception exception) {
		}
	}

// 计算出当前屏幕的第一行,向前搜索 //
	private void findLineFor(int offset) {
		// Stops at the first row whose start is past offset, or at lineTotal; negative image
		// markers are always passed over. Example: starts 1, 30 and 61 with offset 45 stop at row
		// 3, giving firstLine 2.
		for (drawHeight = 0; offset >= lineOffsets[++drawHeight]
				&& drawHeight < lineTotal;)
			;

                // Same clamp as in buildLineTable, so the last screen stays full.
                if ((firstLine = drawHeight - 1) + visibleLines > lineTotal) {
                    firstLine = lineTotal - visibleLines;
		}

                // Keeps topOffset in step, so a save or rewrap returns to this screen.
                topOffset = lineOffsets[firstLine];
	}

// 按钮事件 //
    private void handleAction(int event) throws IOException {
                // Branches only change state; the single renderPage at the end draws the result,
                // and branches that switch screens or draw for themselves return first.
                if (getGameAction(event) == UP) {
                    if (firstLine > 1) {
                        firstLine--;
                }
            } else if (getGameAction(event) == DOWN) {
                    firstLine++;
                    if (firstLine + visibleLines > lineTotal) {
                        firstLine = lineTotal - visibleLines;
                }
            } else if (getGameAction(event) == RIGHT) {
                    // RIGHT and LEFT load the neighbouring page at its top. LEFT from level 1
                    // reaches level 0; from level 0 or lastLevel + 1, LEFT does nothing, and RIGHT
                    // does nothing from lastLevel onward.
                    if (levelNumber < GameConfig.lastLevel) {
                        topOffset = 1;
                        loadLevel(++levelNumber);
                }
            } else if (getGameAction(event) == LEFT) {
                    if (levelNumber > 0 && levelNumber <= GameConfig.lastLevel) {
                        topOffset = 1;
                        loadLevel(--levelNumber);
                }
            } else {
                    // 9 pages down and 3 pages up by visibleLines, clamped to the last full screen
                    // and to row 1.
                    if (event == Canvas.KEY_NUM9) {
                        firstLine += visibleLines;

                        if (firstLine + visibleLines > lineTotal) {
                            firstLine = lineTotal - visibleLines;
                    }
                }

                    if (event == Canvas.KEY_NUM3) {
                        firstLine -= visibleLines;

                        if (firstLine < 1) {
                            firstLine = 1;
                    }
                }

                    // Continues the last search; searchSequence draws and switches screens itself,
                    // so this returns before renderPage.
                    if (event == Canvas.KEY_STAR) {
                        searchSequence();
                        return;
				}

                    // Cycles styleIndex through 1..4, then reloads the font and rewraps, because
                    // wrapping uses renderer.advance and lineHeight.
                    if (event == Canvas.KEY_NUM1) {
                            if (styleIndex == 4) {
                                styleIndex = 1;
                    } else {
                                styleIndex++;
                    }
                            drawLoading();
                            renderer.reloadFont();
                            buildLineTable();
				}

                    // Cycles GameConfig.themeIndex through 0..maxTheme.
                    if (event == Canvas.KEY_NUM7) {
                            if (GameConfig.themeIndex == maxTheme) {
                                GameConfig.themeIndex = 0;
                    } else {
                                GameConfig.themeIndex++;
                    }

                            // Rewraps because contentWidth, contentHeight and the title band are
                            // computed from Theme values.
                            drawLoading();
                            GameConfig.theme.applyTheme(
                                    GameConfig.themeIndex);
							buildLineTable();

						}

                    // Saves the position on numbered levels, then opens page lastLevel+1, which
                    // has no numbered title.
                    if (event == Canvas.KEY_NUM0) {
                            if (levelNumber > 0 && levelNumber <= GameConfig.lastLevel)
                                savePosition();
                            topOffset = 1;
                            loadLevel(GameConfig.lastLevel + 1);
				}

                    // Opens number entry with this canvas as the screen to go back to on cancel.
                    if (event == Canvas.KEY_POUND) {
                        PMM.display.setCurrent(new NumberEntryCanvas(this));
                        return;
					}

                    // FIRE saves the position of a numbered level and switches to PMM.game.
                    if (getGameAction(event) == Canvas.FIRE) {
                        if (levelNumber > 0 && levelNumber <= GameConfig.lastLevel) {
                            savePosition();
						}
                            PMM.display.setCurrent(PMM.game);
                        return;
					}

            // Only reached when the key is not UP, DOWN, LEFT or RIGHT; codes below -5 leave for
            // returnScreen, saving first on numbered levels.
            if (event < -5) {
                    if (levelNumber > 0 && levelNumber <= GameConfig.lastLevel) {
                        savePosition();
                    }
                        PMM.display.setCurrent(returnScreen);
						return;
					}
                }

                    // Runs after every key that stays in the reader, including keys that changed
                    // nothing.
                    renderPage();
	}

// 记录位置 //
    private static void savePosition() {
            positionStore = RecordStoreHelper.openStore("Position");
            if (RecordStoreHelper.getRecordCount(positionStore) == 2) {
        	RecordStoreHelper.setRecord(positionStore, Integer.toString(levelNumber), 1);
            RecordStoreHelper.setRecord(positionStore, Integer.toString(topOffset), 2);
		} else {
        	RecordStoreHelper.addRecord(positionStore, Integer.toString(levelNumber));
            RecordStoreHelper.addRecord(positionStore, Integer.toString(topOffset));
		}

        RecordStoreHelper.closeStore(positionStore);
	}

    protected final void keyPressed(int event) {
		try {
            // Exceptions from loading or drawing are printed and the key is otherwise dropped.
            handleAction(event);
        } catch (Exception exception) {
            exception.printStackTrace();
		}
	}

    protected final void keyRepeated(int event) {
		try {
            // Only scrolling repeats while a key is held.
            if (getGameAction(event) == UP || getGameAction(event) == DOWN) {
                handleAction(event);
		    }
        } catch (Exception exception) {
		}
	}

    /**
     * Release and pointer events are ignored.
     */
    protected final void keyReleased(int event) {}

    protected final void pointerPressed(int startX, int startY) {}

    protected final void pointerDragged(int endX, int endY) {}

    protected final void pointerReleased(int endX, int endY) {}

}
