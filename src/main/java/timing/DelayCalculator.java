/*
 * Computes an extent for one Segment inside a SegmentPair from its Endpoint constraint graph.
 * computeMinOffset and computeMaxOffset walk outward from an endpoint through Endpoint constraints
 * on other segments, adding each constraint's offset and crossing a segment's duration when they
 * reach its opposite end, and stop at FixedSegment. computeOffset first checks that the node
 * belongs to the requested side, then chooses a formula by whether the node's head and tail are
 * neighbors of that side's endpoints. setNext records later segments in children and current.
 */
package timing;

import java.util.ArrayList;

import layout.SegmentPair;

class DelayCalculator
{
    Segment node = null;
    Segment current = null;
    /**
     * Raw list of the Segments passed to setNext, in call order.
     */
    ArrayList children = new ArrayList();
    int index;
    int weight;
    public boolean enabled = false;
    public int count = 0;

    /**
     * Shared counter giving each instance a distinct index in creation order.
     */
    public static int nextId = 0;

    public DelayCalculator(Segment node, int weight)
    {
        this.index = nextId++;
        this.node = node;
        this.current = node;
        this.weight = weight;
    }

    private long computeMinOffset(Endpoint head, long min_offset)
    {
        Segment node = head.segment;

        // A FixedSegment does not move, so the offset reached so far is returned as is.
        if (node instanceof FixedSegment)
            return min_offset;

        long result = min_offset;
        int limit = head.constraints.size();

        for (int index = 0; index < limit; ++index)
        {
            Constraint constraint = (Constraint)head.constraints.get(index);
            if (!(constraint instanceof Endpoint))
                continue;
            Endpoint endpoint = (Endpoint)constraint;
            // Constraints pointing back into the same segment are skipped; others recurse with
            // their offset added, keeping the smallest result.
            if (endpoint.segment != node)
            {
                long offset = endpoint.offset;
                result = Math.min(result, computeMinOffset(endpoint, offset + min_offset));
            }
        }

        // From a tail, also continue through the head, subtracting the duration, e.g. reach 50
        // with duration 30 gives 20 at the head.
        if (head == node.tail)
        {
            long offset = min_offset - node.getDuration();
            result = Math.min(Math.min(result, computeMinOffset(node.head, offset)), offset - node.head.offset);
        }
        return result;
    }

    private long computeMaxOffset(Endpoint head, long max_offset)
    {
        Segment node = head.segment;

        if (node instanceof FixedSegment)
            return max_offset;

        long result = max_offset;
        int limit = head.constraints.size();

        for (int index = 0; index < limit; ++index)
        {
            Constraint constraint = (Constraint)head.constraints.get(index);
            if (!(constraint instanceof Endpoint))
                continue;
            Endpoint endpoint = (Endpoint)constraint;
            // Mirror of computeMinOffset: same-segment constraints are skipped and the largest
            // reachable offset is kept.
            if (endpoint.segment == node)
		      continue;
            result = Math.max(result, computeMaxOffset(endpoint, endpoint.offset + max_offset));
        }


        // From a head, also continue through the tail, adding the duration.
        if (head == node.head)
        {
            long offset = max_offset + node.getDuration();
            result = Math.max(Math.max(result, computeMaxOffset(node.tail, offset)), offset - node.tail.offset);
        }
        return result;
    }

    public void setNext(Segment node)
    {
        children.add(node);
        current = node;
    }

    public long computeOffset(SegmentPair pair, int index)
    {
        // Returns 0 unless the node matches the side: an IndexedSegment must carry this index,
        // otherwise index 0 needs a LeftSegment and any other index a RightSegment.
        if (node instanceof IndexedSegment)
        {
            IndexedSegment node1 = (IndexedSegment)node;
            if (node1.index != index)
                return 0;
        }
        else if (index == 0)
        {
            if (!(node instanceof LeftSegment))
                return 0;
        }
        else
        {
            if (!(node instanceof RightSegment))
                return 0;
        }

      boolean contains1;
      boolean contains2;

      Endpoint head = index == 0 ? pair.left.head : pair.right.head;
      Endpoint tail = index == 0 ? pair.left.tail : pair.right.tail;
      contains1 = (node.head.neighbors.contains(head));
      contains2 = (node.tail.neighbors.contains(tail));

      long duration = node.getDuration();
      long result;

      // Both ends constrained: the available room at each end is measured and shared out by the
      // split ratio.
      if (contains1 && contains2)
      {
        long max_offset = computeMaxOffset(node.head, 0);
        long min_offset = - computeMinOffset(node.tail, 0);
        max_offset -= duration;

        if (max_offset >= -node.tail.offset)
            max_offset += node.tail.offset;

        min_offset -= duration;

        if (min_offset >= node.head.offset)
            min_offset -= node.head.offset;

        float weight = node.split.ratioFor(index);

        float offset = 0;

        // With ratio w, offset = min/w + max/(1-w); e.g. min 20, max 30, w 0.5 gives 100, so left
        // and right are 50 each. A ratio of 0 or less leaves both at 0.
        if (weight > 0)
            offset = (long)((min_offset / weight) + (max_offset / (1 - weight)));

        // Adding 0.5 before the cast rounds each share to the nearest whole value.
        long left = (long)((offset * weight) + 0.5f);
        long right = (long)((offset * (1 - weight)) + 0.5f);

        result = left + duration + right + node.head.offset - node.tail.offset;
      }
      else if (contains1)
      {
            // Only the head is constrained: the furthest offset reachable from it, but at least
            // the head offset plus the duration.
            Endpoint endpoint = node.head;
            long value = computeMaxOffset(endpoint, endpoint.offset);
            result = Math.max(value, node.head.offset + duration);
      }
      else if (contains2)
      {
            // Only the tail is constrained: the negated smallest offset reachable from it, but at
            // least the duration minus the tail offset.
            Endpoint endpoint = node.tail;
            long value = - computeMinOffset(endpoint, endpoint.offset);
            result = Math.max(value, -node.tail.offset + duration);
      }
      else
            result = node.head.offset + node.getDuration() - node.tail.offset;

      return result;
    }
}
