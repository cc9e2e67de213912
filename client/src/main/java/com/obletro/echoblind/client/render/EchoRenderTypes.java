/*
 * Defines the two translucent line render types that the echo renderers draw into: one
 * depth-tested and one drawn over everything. Both take position-color-normal line vertices, blend
 * translucently, disable culling and write color only, so echo lines leave the depth buffer
 * untouched. EchoWorldRenderer fills and flushes DEPTH_TESTED_LINES before THROUGH_WALL_LINES.
 */
package com.obletro.echoblind.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class EchoRenderTypes {
	/**
	 * LEQUAL testing hides lines behind terrain but still draws lines lying at equal depth. This
	 * buffer receives block faces, remembered faces, entity boxes and trails.
	 */
	public static final RenderType DEPTH_TESTED_LINES = RenderType.create(
			"echoblind_depth_tested_lines",
			DefaultVertexFormat.POSITION_COLOR_NORMAL,
			VertexFormat.Mode.LINES,
			65536,
			RenderType.CompositeState.builder()
					.setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
					.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
					.setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
					.setCullState(RenderStateShard.NO_CULL)
					.setOutputState(RenderStateShard.MAIN_TARGET)
					.setWriteMaskState(RenderStateShard.COLOR_WRITE)
					.setLineState(RenderStateShard.DEFAULT_LINE)
					.createCompositeState(false));

	/**
	 * With no depth test, occluded entity boxes are drawn on top of walls; this pass only gets
	 * those boxes.
	 */
	public static final RenderType THROUGH_WALL_LINES = RenderType.create(
			"echoblind_through_wall_lines",
			DefaultVertexFormat.POSITION_COLOR_NORMAL,
			VertexFormat.Mode.LINES,
			16384,
			RenderType.CompositeState.builder()
					.setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
					.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
					.setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
					.setCullState(RenderStateShard.NO_CULL)
					.setOutputState(RenderStateShard.MAIN_TARGET)
					.setWriteMaskState(RenderStateShard.COLOR_WRITE)
					.setLineState(RenderStateShard.DEFAULT_LINE)
					.createCompositeState(false));

	private EchoRenderTypes() {
	}
}
